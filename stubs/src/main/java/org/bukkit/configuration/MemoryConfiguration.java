// Stand-in for Paper's MemoryConfiguration, used only to build and run the plugin here.
package org.bukkit.configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A root section kept in memory, with an optional set of defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    /** Values given with addDefault; null until the first one. */
    protected MemoryConfiguration defaults;

    public MemoryConfiguration() {
        super();
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override
    public @Nullable Configuration getDefaults() {
        return defaults;
    }

    /** Whether defaults count as set values; file configurations turn this on with copyDefaults(true). */
    protected boolean copiesDefaults() {
        return false;
    }
}
