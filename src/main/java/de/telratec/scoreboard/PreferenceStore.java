/*
 * Keeps each player's on/off choice and selected board in memory and saves them to players.yml in
 * the data folder. At startup, load fills the map from players.yml, or from a given fallback file
 * when players.yml is absent. Each setter updates the map and queues a full rewrite on one
 * background writer thread. Lookups for unknown players return enabled and auto. close waits for
 * pending writes, then saves once more on the calling thread.
 */
package de.telratec.scoreboard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class PreferenceStore {
    private final File file;
    private final Logger logger;
    /**
     * The writer thread reads this map while setters may change it, so it must allow concurrent
     * access.
     */
    private final Map<UUID, Preference> preferences = new ConcurrentHashMap<>();
    private final ExecutorService writer;

    PreferenceStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "players.yml");
        this.logger = logger;
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "VScoreboard-PreferenceWriter");
            thread.setDaemon(true);
            return thread;
        };
        // One writer thread runs saves in submission order, so two rewrites never touch the file
        // at once.
        this.writer = Executors.newSingleThreadExecutor(threadFactory);
    }

    void load(File legacyToggleFile) {
        // Creates the data folder so that later saves can write the temporary file into it.
        file.getParentFile().mkdirs();
        File source = file.exists() ? file : legacyToggleFile;
        if (source == null || !source.exists()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(source);
        ConfigurationSection section = yaml.getConfigurationSection("players");
        // A file without a players section loads nothing.
        if (section == null) return;
        for (String rawUuid : section.getKeys(false)) {
            try {
                // A malformed key throws IllegalArgumentException, and only that entry is skipped;
                // missing fields fall back to unknown, true and auto.
                UUID uuid = UUID.fromString(rawUuid);
                String path = "players." + rawUuid + ".";
                preferences.put(uuid, new Preference(
                    yaml.getString(path + "username", "unknown"),
                    yaml.getBoolean(path + "enabled", true),
                    yaml.getString(path + "selected-board", "auto")
                ));
            } catch (IllegalArgumentException exception) {
                logger.warning("Ignoring invalid player UUID in " + source.getName() + ": " + rawUuid);
            }
        }
        // Runs only when the entries came from the fallback file, so players.yml exists after the
        // first load that found data.
        if (!file.exists() && !preferences.isEmpty()) saveAsync();
    }

    boolean enabled(UUID uuid) {
        return preferences.getOrDefault(uuid, Preference.DEFAULT).enabled();
    }

    String selectedBoard(UUID uuid) {
        return preferences.getOrDefault(uuid, Preference.DEFAULT).selectedBoard();
    }

    void setEnabled(UUID uuid, String username, boolean enabled) {
        // Keeps the previously selected board, or auto for a new player, while storing the given
        // username.
        preferences.compute(uuid, (ignored, old) -> new Preference(username, enabled,
            old == null ? "auto" : old.selectedBoard()));
        saveAsync();
    }

    void setSelectedBoard(UUID uuid, String username, String boardId) {
        // A new player starts enabled; an existing one keeps their enabled flag.
        preferences.compute(uuid, (ignored, old) -> new Preference(username,
            old == null || old.enabled(), boardId));
        saveAsync();
    }

    void close() {
        writer.shutdown();
        try {
            // Waits up to 3 seconds for queued saves, then interrupts whatever is still running.
            if (!writer.awaitTermination(3, TimeUnit.SECONDS)) writer.shutdownNow();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            writer.shutdownNow();
        }
        // This last synchronous save writes the current state even if queued saves were dropped or
        // cut short.
        saveNow();
    }

    private void saveAsync() {
        writer.execute(this::saveNow);
    }

    private void saveNow() {
        // Copying first means changes made during the rewrite do not alter the set of entries
        // being written.
        Map<UUID, Preference> snapshot = new LinkedHashMap<>(preferences);
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, Preference> entry : snapshot.entrySet()) {
            String path = "players." + entry.getKey() + ".";
            yaml.set(path + "username", entry.getValue().username());
            yaml.set(path + "enabled", entry.getValue().enabled());
            yaml.set(path + "selected-board", entry.getValue().selectedBoard());
        }
        // Writing players.yml.tmp first and moving it over the real file means a failed write
        // leaves the previous players.yml in place.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            yaml.save(temporary);
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                // Fall back to a plain replace where atomic moves are not supported
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are logged and not retried; the next change or close writes the whole map
            // again.
            logger.severe("Could not save " + file.getName() + ": " + exception.getMessage());
        }
    }

    private record Preference(String username, boolean enabled, String selectedBoard) {
        private static final Preference DEFAULT = new Preference("unknown", true, "auto");
    }
}
