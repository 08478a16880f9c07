// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.attribute;

public interface Attribute {
    Attribute MAX_HEALTH = new Attribute() {
        @Override public String toString() { return "max_health"; }
    };
}
