// Stand-in for Paper's MemorySection, used only to build and run the plugin here.
package org.bukkit.configuration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section kept in memory. Values live in a LinkedHashMap, so keys keep the order in which
 * they were loaded or first set. Nested sections are MemorySection objects; maps and lists
 * stored inside lists are left as they are.
 */
public class MemorySection implements ConfigurationSection {
    /**
     * The separator is fixed here, while Bukkit reads it from the root configuration's options,
     * where it can be changed.
     */
    private static final char SEPARATOR = '.';

    /** This section's own entries, in order. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String fullPath;

    /** Creates a root section; only a {@link Configuration} should use this. */
    protected MemorySection() {
        this.parent = null;
        this.fullPath = "";
    }

    /** Creates the child section named key of parent. */
    protected MemorySection(@NotNull MemorySection parent, @NotNull String key) {
        this.parent = parent;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + SEPARATOR + key;
    }

    @Override
    public @NotNull Set<String> getKeys(boolean deep) {
        // Keys and values from defaults are never included here, while Bukkit also adds the
        // default section's keys and values when the root copies defaults.
        Set<String> keys = new LinkedHashSet<>();
        collect("", deep, keys, null);
        return keys;
    }

    @Override
    public @NotNull Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect("", deep, null, values);
        return values;
    }

    private void collect(String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String path = prefix + entry.getKey();
            if (keys != null) keys.add(path);
            if (values != null) values.put(path, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collect(path + SEPARATOR, true, keys, values);
            }
        }
    }

    @Override
    public boolean contains(@NotNull String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(@NotNull String path) {
        if (getRaw(path) != null) return true;
        MemoryConfiguration root = root();
        return root != null && root.copiesDefaults() && defaultValue(path) != null;
    }

    @Override
    public @Nullable Object get(@NotNull String path) {
        Object value = getRaw(path);
        return value != null ? value : defaultValue(path);
    }

    @Override
    public @Nullable Object get(@NotNull String path, @Nullable Object def) {
        Object value = getRaw(path);
        return value != null ? value : def;
    }

    /** The stored value at path, ignoring defaults; an empty path means this section. */
    private Object getRaw(String path) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            Object child = section.map.get(path.substring(start, dot));
            if (!(child instanceof MemorySection next)) return null;
            section = next;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    /** The default recorded in the root configuration for path (relative to this section), or null. */
    private Object defaultValue(String path) {
        MemoryConfiguration root = root();
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(absolute(path));
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + SEPARATOR + path;
    }

    private MemoryConfiguration root() {
        MemorySection section = this;
        while (section.parent != null) section = section.parent;
        return section instanceof MemoryConfiguration configuration ? configuration : null;
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        int dot = path.lastIndexOf(SEPARATOR);
        MemorySection section = dot == -1 ? this : sectionFor(path.substring(0, dot), value != null);
        if (section == null) return;
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.putSection(key, values);
        } else if (value instanceof ConfigurationSection other) {
            section.putSection(key, toMap(other));
        } else {
            section.map.put(key, value);
        }
    }

    /**
     * The section at path, walking down from this one. With create, missing sections are made
     * and non-section values on the way are replaced; without it, null is returned instead.
     */
    private MemorySection sectionFor(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        while (true) {
            int dot = path.indexOf(SEPARATOR, start);
            String key = dot == -1 ? path.substring(start) : path.substring(start, dot);
            Object child = section.map.get(key);
            if (child instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection next = new MemorySection(section, key);
                section.map.put(key, next);
                section = next;
            } else {
                return null;
            }
            if (dot == -1) return section;
            start = dot + 1;
        }
    }

    /** Puts a new section under key (of this section) filled from values and returns it. */
    private MemorySection putSection(String key, Map<?, ?> values) {
        MemorySection section = new MemorySection(this, key);
        map.put(key, section);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    /** A section's contents as nested maps, for copying it into another place. */
    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return result;
    }

    @Override
    public @Nullable String getString(@NotNull String path) {
        Object def = defaultValue(path);
        return getString(path, def == null || def instanceof ConfigurationSection ? null : String.valueOf(def));
    }

    @Override
    public @Nullable String getString(@NotNull String path, @Nullable String def) {
        Object value = getRaw(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    @Override
    public int getInt(@NotNull String path) {
        Number def = toNumber(defaultValue(path));
        return getInt(path, def == null ? 0 : def.intValue());
    }

    @Override
    public int getInt(@NotNull String path, int def) {
        Number value = toNumber(getRaw(path));
        return value == null ? def : value.intValue();
    }

    @Override
    public long getLong(@NotNull String path) {
        Number def = toNumber(defaultValue(path));
        return getLong(path, def == null ? 0L : def.longValue());
    }

    @Override
    public long getLong(@NotNull String path, long def) {
        Number value = toNumber(getRaw(path));
        return value == null ? def : value.longValue();
    }

    /** A Number as it is, a numeric String parsed, anything else null. */
    private static Number toNumber(Object value) {
        // Numeric strings are parsed here, so getInt and getLong read "5" as 5, while Bukkit gives
        // the default for any value that is not a Number.
        if (value instanceof Number number) return number;
        if (value instanceof String text) {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException notNumeric) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean getBoolean(@NotNull String path) {
        return getBoolean(path, defaultValue(path) instanceof Boolean def && def);
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean def) {
        return getRaw(path) instanceof Boolean value ? value : def;
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path) {
        return getList(path, defaultValue(path) instanceof List<?> def ? def : null);
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path, @Nullable List<?> def) {
        return getRaw(path) instanceof List<?> value ? value : def;
    }

    @Override
    public @NotNull List<String> getStringList(@NotNull String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object element : list) {
            // Any other object, such as a Date, is added through String.valueOf here, while Bukkit
            // adds only strings, numbers, booleans and characters.
            if (element == null || element instanceof Map || element instanceof List
                    || element instanceof ConfigurationSection) {
                continue;
            }
            result.add(String.valueOf(element));
        }
        return result;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(@NotNull String path) {
        // When only the defaults hold a section at the path, this returns the defaults' own
        // section, so writes through it change the defaults, while Bukkit creates a new section in
        // this configuration.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(@NotNull String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public void addDefault(@NotNull String path, @Nullable Object value) {
        MemoryConfiguration root = root();
        if (root == null) throw new IllegalStateException("This section is not part of a configuration");
        root.addDefault(absolute(path), value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', keys=" + map.keySet() + "]";
    }
}
