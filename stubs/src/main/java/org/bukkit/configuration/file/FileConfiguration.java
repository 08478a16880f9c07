// Stand-in for Paper's FileConfiguration, used only to build and run the plugin here.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.jetbrains.annotations.NotNull;

/** A configuration that is read from and written to text, always as UTF-8. */
public abstract class FileConfiguration extends MemoryConfiguration {
    /** Created on first use by {@link #options()}. */
    protected FileConfigurationOptions options;

    public FileConfiguration() {
        super();
    }

    public @NotNull FileConfigurationOptions options() {
        if (options == null) options = new FileConfigurationOptions(this);
        return options;
    }

    @Override
    protected boolean copiesDefaults() {
        return options().copyDefaults();
    }

    /** Writes {@link #saveToString()} to the file as UTF-8, creating missing parent directories. */
    public void save(@NotNull File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        String data = saveToString();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }

    /** Replaces all values with those read from the file (UTF-8). */
    public void load(@NotNull File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces all values with those read from the reader; the reader is closed. */
    public void load(@NotNull Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader input = reader instanceof BufferedReader buffered ? buffered : new BufferedReader(reader)) {
            char[] buffer = new char[8192];
            int read;
            while ((read = input.read(buffer)) != -1) text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    /** This configuration as text. With copyDefaults on, unset defaults are first copied into the values. */
    public abstract @NotNull String saveToString();

    /** Replaces all values with those in the text; on failure the current values are kept. */
    public abstract void loadFromString(@NotNull String contents) throws InvalidConfigurationException;

    /** Copies every default value whose path is not set yet into this configuration. */
    protected void copyUnsetDefaults() {
        if (defaults == null) return;
        for (Map.Entry<String, Object> entry : defaults.getValues(true).entrySet()) {
            if (entry.getValue() instanceof ConfigurationSection) continue;
            if (get(entry.getKey(), null) == null) set(entry.getKey(), entry.getValue());
        }
    }
}
