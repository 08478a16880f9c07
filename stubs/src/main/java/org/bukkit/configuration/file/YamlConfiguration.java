// Stand-in for Paper's YamlConfiguration, used only to build and run the plugin here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written as YAML through SnakeYAML. Only standard YAML types are
 * loaded (SafeConstructor). Comments are not kept; a header set in the options is written as
 * comment lines at the top.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
        super();
    }

    @Override
    public @NotNull YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    @Override
    public @NotNull String saveToString() {
        if (options().copyDefaults()) copyUnsetDefaults();
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.stripTrailing().split("\r?\n", -1)) {
                out.append(line.isBlank() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> data = plainMap(this);
        if (!data.isEmpty()) out.append(newYaml().dump(data));
        return out.toString();
    }

    @Override
    public void loadFromString(@NotNull String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = newYaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (loaded == null) return;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Loads the file into a new configuration. A missing or unreadable file, or one that is not
     * valid YAML, gives an empty configuration; the last two are logged.
     */
    public static @NotNull YamlConfiguration loadConfiguration(@NotNull File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (FileNotFoundException missing) {
            // A missing file simply gives an empty configuration.
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return configuration;
    }

    private static Yaml newYaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setIndicatorIndent(2);
        dumperOptions.setIndentWithIndicator(true);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        dumperOptions.setSplitLines(false);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    /** A section as nested LinkedHashMaps, with sections inside lists or maps turned into maps too. */
    private static Map<String, Object> plainMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            result.put(entry.getKey(), plain(entry.getValue()));
        }
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) return plainMap(section);
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object element : list) result.add(plain(element));
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) result.put(entry.getKey(), plain(entry.getValue()));
            return result;
        }
        return value;
    }
}
