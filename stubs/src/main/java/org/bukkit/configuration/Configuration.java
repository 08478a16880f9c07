// Stand-in for Paper's Configuration, used only to build and run the plugin here.
package org.bukkit.configuration;

import org.jetbrains.annotations.Nullable;

/** The root section of a configuration, which may carry default values. */
public interface Configuration extends ConfigurationSection {

    /** The configuration holding the defaults added with addDefault, or null when there are none. */
    @Nullable Configuration getDefaults();
}
