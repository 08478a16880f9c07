// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, GLOWSTONE_DUST, GRAY_DYE, LIME_CONCRETE, LIME_DYE, MAP, NAME_TAG, PAPER, RED_CONCRETE, WRITABLE_BOOK
}
