// Stand-in for Paper's YamlConfigurationOptions, used only to build and run the plugin here.
package org.bukkit.configuration.file;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Settings for reading and writing a {@link YamlConfiguration}. */
public class YamlConfigurationOptions extends FileConfigurationOptions {

    protected YamlConfigurationOptions(@NotNull YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public @NotNull YamlConfiguration configuration() {
        return (YamlConfiguration) super.configuration();
    }

    @Override
    public @NotNull YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public @NotNull YamlConfigurationOptions header(@Nullable String value) {
        super.header(value);
        return this;
    }

    @Override
    public @NotNull YamlConfigurationOptions parseComments(boolean value) {
        super.parseComments(value);
        return this;
    }
}
