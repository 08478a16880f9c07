// Stand-in for Paper's ConfigurationSection, used only to build and run the plugin here.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree of values addressed by '.'-separated paths. Only the members the plugin and its
 * bundled libraries call are declared here.
 */
public interface ConfigurationSection {

    /** Direct keys (deep = false) or all paths below this section (deep = true), in insertion order. */
    @NotNull Set<String> getKeys(boolean deep);

    /** Like {@link #getKeys(boolean)}, mapped to their values; sections stay sections. */
    @NotNull Map<String, Object> getValues(boolean deep);

    /** True when the path holds a value or a section, counting defaults. */
    boolean contains(@NotNull String path);

    /** True when the path holds a value or a section in this configuration itself. */
    boolean isSet(@NotNull String path);

    /** The value at the path (a nested section is returned as a ConfigurationSection), else its default, else null. */
    @Nullable Object get(@NotNull String path);

    /** The value at the path, or def when there is none. */
    @Nullable Object get(@NotNull String path, @Nullable Object def);

    /** Stores a value, creating sections on the way; null removes the path; a Map is stored as a section. */
    void set(@NotNull String path, @Nullable Object value);

    @Nullable String getString(@NotNull String path);

    @Nullable String getString(@NotNull String path, @Nullable String def);

    int getInt(@NotNull String path);

    int getInt(@NotNull String path, int def);

    long getLong(@NotNull String path);

    long getLong(@NotNull String path, long def);

    boolean getBoolean(@NotNull String path);

    boolean getBoolean(@NotNull String path, boolean def);

    @Nullable List<?> getList(@NotNull String path);

    @Nullable List<?> getList(@NotNull String path, @Nullable List<?> def);

    /** The list's scalar elements as strings; an empty list when the path holds no list. */
    @NotNull List<String> getStringList(@NotNull String path);

    @Nullable ConfigurationSection getConfigurationSection(@NotNull String path);

    boolean isConfigurationSection(@NotNull String path);

    /** Records a default value for the path in the root configuration. */
    void addDefault(@NotNull String path, @Nullable Object value);
}
