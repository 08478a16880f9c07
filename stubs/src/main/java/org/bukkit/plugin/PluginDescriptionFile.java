// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = List.of();
    }

    /**
     * Only name, version, main, authors and command aliases are read; other plugin.yml keys that
     * Bukkit parses, such as depend, are ignored.
     */
    public PluginDescriptionFile(InputStream stream) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            yaml.load(reader);
        } catch (IOException exception) {
            throw new InvalidConfigurationException(exception.getMessage());
        }
        this.name = yaml.getString("name");
        this.version = yaml.getString("version");
        this.main = yaml.getString("main");
        if (name == null || version == null || main == null) throw new InvalidConfigurationException("name, version and main are required");
        // Here authors hides author when both are set; Bukkit lists both.
        this.authors = yaml.contains("authors") ? yaml.getStringList("authors")
                : yaml.contains("author") ? List.of(yaml.getString("author")) : List.of();
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) commands.put(command, yaml.getStringList("commands." + command + ".aliases"));
        }
    }

    @Override public String getName() { return name; }

    @Override public String getVersion() { return version; }

    public String getMain() { return main; }

    @Override public List<String> getAuthors() { return authors; }

    /** Command names with their aliases, as plugin.yml declares them. */
    public Map<String, List<String>> getCommands() { return commands; }
}
