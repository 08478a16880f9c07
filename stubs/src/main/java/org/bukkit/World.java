// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit;

public interface World {
    String getName();
}
