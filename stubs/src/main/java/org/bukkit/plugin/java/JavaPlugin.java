// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public JavaPlugin() {
    }

    /** Stand-in only: what a server's plugin loader hands a plugin before it is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** As on a server: enabling calls onEnable, disabling calls onDisable, each once. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final PluginMeta getPluginMeta() { return description; }

    @Override public final Server getServer() { return server; }

    @Override public Logger getLogger() { return logger; }

    @Override public final String getName() { return description.getName(); }

    /**
     * Looks the name up through the class loader, which can also find files outside this plugin's
     * jar; Bukkit reads the entry from the plugin's own jar.
     */
    @Override public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    @Override public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream input = getResource(resourcePath)) {
            if (input == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            // An existing file with replace false is skipped silently; Bukkit logs a warning that
            // it already exists.
            if (target.exists() && !replace) return;
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().severe("Could not save " + target.getName() + ": " + exception.getMessage());
        }
    }

    @Override public void onEnable() {
    }

    @Override public void onDisable() {
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
