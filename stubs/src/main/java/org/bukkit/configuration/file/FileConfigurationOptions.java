// Stand-in for Paper's FileConfigurationOptions, used only to build and run the plugin here.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemoryConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Settings for reading and writing a {@link FileConfiguration}. */
public class FileConfigurationOptions {
    private final MemoryConfiguration configuration;
    private boolean copyDefaults;
    private String header;
    private boolean parseComments = true;

    protected FileConfigurationOptions(@NotNull MemoryConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The configuration these options belong to. */
    public @NotNull FileConfiguration configuration() {
        return (FileConfiguration) configuration;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, defaults given with addDefault count as set and are written into the values on save. */
    public @NotNull FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public @Nullable String header() {
        return header;
    }

    /** Text written as '# ' comment lines at the top of the saved output; null for none. */
    public @NotNull FileConfigurationOptions header(@Nullable String value) {
        this.header = value;
        return this;
    }

    public boolean parseComments() {
        return parseComments;
    }

    /** Only recorded: this stand-in neither keeps nor writes comments other than the header. */
    public @NotNull FileConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }
}
