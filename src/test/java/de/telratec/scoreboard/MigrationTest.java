/*
 * Checks ConfigMigrator and the migration that runs when the plugin starts. A legacy config.yml is
 * split into the version-4 files, its custom values are kept, and a backup of the old file is
 * written. Current and newer versions are left alone, a failed migration leaves config.yml as it
 * was, and the old default title animation is replaced only while unedited. defaults() supplies
 * the bundled files as streams and can leave named files out to make a run fail.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationTest {
    @TempDir Path folder;

    /**
     * The old default title animation. The tests expect it to be replaced only while it matches
     * this text exactly, and they append to it or change its frames to make it count as edited.
     */
    static final String TITLE = "animations:\n  title:\n    frames:\n"
            + "    - '<gradient:#6ee7ff:#8b5cf6><bold>Nimbus Works</bold></gradient>'\n"
            + "    - '<gradient:#8b5cf6:#ec4899><bold>Nimbus Works</bold></gradient>'\n"
            + "    - '<gradient:#ec4899:#6ee7ff><bold>Nimbus Works</bold></gradient>'\n";

    /**
     * Opens fresh streams on every call, since a stream can be read only once. Names passed as
     * missing are left out of the map.
     */
    static Map<String, InputStream> defaults(String... missing) {
        Map<String, InputStream> map = new HashMap<>();
        for (String name : List.of("config.yml", "scoreboards.yml", "animations.yml", "messages.yml")) {
            if (!List.of(missing).contains(name)) map.put(name, MigrationTest.class.getResourceAsStream("/" + name));
        }
        return map;
    }

    static YamlConfiguration yaml(Path dir, String name) { return YamlConfiguration.loadConfiguration(dir.resolve(name).toFile()); }

    /**
     * List.of throws on the null array that list() returns for a missing folder, so the folder
     * must exist.
     */
    static List<String> names(Path dir) { return List.of(dir.toFile().list()); }

    @Test
    void legacyConfigStartsAsVersion4WithItsBoardsAndRefreshedTitle() throws Exception {
        // A version-1 file that holds everything in config.yml: the prefix, the update interval,
        // the disabled worlds, the time format, the old title animation and two boards in the
        // 'lines' format, one line with a score.
        String legacy = "prefix: '<red>Old '\nupdate-interval-seconds: 2\ncompatibility:\n  disabled-worlds: [nether]\n"
                + "visuals:\n  time-format: 'HH:mm:ss'\n" + TITLE + "scoreboards:\n  main:\n    title: '<gold>Legacy'\n"
                + "    lines:\n    - '<gray>Hello'\n    - text: '<white>Scored'\n      score: '7'\n"
                + "  second:\n    title: Second\n    display-condition: 'false'\n    lines: [two]\n";
        try (StandIn server = StandIn.with(folder, "config.yml", legacy)) {
            // The second board's display condition is false, so it is reached only by selecting
            // it.
            String board = server.run("join Alex op", "wait 3", "board Alex", "as Alex vsb select second", "wait 2", "board Alex");
            Path dir = server.data("");
            assertTrue(board.contains("title: <gold>Legacy") && board.contains("line 2: <white>Scored (score: 7)")
                    && board.contains("title: Second") && board.contains("[Alex] Old "), board);
            // The migration leaves a backup named after version 1, and the title refresh leaves
            // its own backup of animations.yml.
            assertTrue(names(dir).stream().anyMatch(name -> name.startsWith("config-v1-backup-")), names(dir).toString());
            assertTrue(names(dir).stream().anyMatch(name -> name.startsWith("animations-before-clean-title-")));
            YamlConfiguration config = yaml(dir, "config.yml");
            assertEquals(4, config.getInt("config-version"));
            assertEquals(List.of("nether"), config.getStringList("compatibility.disabled-worlds"));
            assertEquals("HH:mm:ss", config.getString("visuals.time-format"));
            // 40 matches the old interval of 2 seconds at 20 ticks per second.
            assertEquals(40, config.getInt("settings.default-text-refresh-ticks"));
            // A board without pages gets its lines moved into a page named default.
            assertEquals(List.of("two"), yaml(dir, "scoreboards.yml").getList("scoreboards.second.pages.default.lines"));
            assertEquals("<red>Old ", yaml(dir, "messages.yml").getString("messages.prefix"));
            assertFalse(server.read("animations.yml").contains("Nimbus"));
            // Writing the old title back must make the next reload refresh it again and say so.
            server.write("animations.yml", TITLE);
            assertTrue(server.run("vsb reload").contains("Updated the unchanged default title animation"), server.all());
            assertFalse(server.all().contains("[SEVERE]"), server.all());
        }
    }

    @Test
    void migratesEachLegacyVersionKeepingCustomValues() throws Exception {
        // Versions 1 to 3 are migrated. 4 and 5 must stay untouched with no backup, version 3
        // already uses pages, and version 5 is newer than supported.
        for (int version = 1; version <= 5; version++) {
            Path dir = Files.createDirectories(folder.resolve("v" + version));
            String legacy = (version > 1 ? "config-version: " + version + "\n" : "")
                    + "prefix: '<red>P '\nupdate-interval-seconds: 3\neditor:\n  backup-limit: 3\nscoreboards:\n  b:\n    title: T\n"
                    + (version == 3 ? "    pages:\n      p:\n        lines: [x]\n" : "    lines: [x, {text: y, score: '7'}]\n");
            Files.writeString(dir.resolve("config.yml"), legacy);
            ConfigMigrator.MigrationResult result = new ConfigMigrator().migrateIfRequired(dir.toFile(), defaults());
            assertNull(result.error());
            if (version >= 4) {
                assertFalse(result.migrated());
                assertEquals(List.of("config.yml"), names(dir));
                continue;
            }
            // The backup name carries the old version, and its content must equal the file exactly
            // as written.
            assertTrue(result.backup().getName().startsWith("config-v" + version + "-backup-"));
            assertEquals(legacy, Files.readString(result.backup().toPath()));
            YamlConfiguration config = yaml(dir, "config.yml");
            YamlConfiguration boards = yaml(dir, "scoreboards.yml");
            assertEquals(4, config.getInt("config-version"));
            assertEquals(3, config.getInt("editor.backup-limit"));
            assertEquals(60, config.getInt("settings.condition-refresh-ticks"));
            // Keys that moved to other files must be gone from config.yml.
            assertFalse(config.contains("prefix") || config.contains("scoreboards") || config.contains("update-interval-seconds"));
            assertEquals("<red>P ", yaml(dir, "messages.yml").getString("messages.prefix"));
            if (version == 3) {
                assertEquals("T", boards.getString("scoreboards.b.title"));
                assertEquals(List.of("x"), boards.getList("scoreboards.b.pages.p.lines"));
                assertFalse(boards.contains("scoreboards.b.pages.default"));
            } else {
                // Outside version 3, a plain title becomes an object with its text and a refresh
                // of 60. The lines move unchanged into a default page, with the scored entry kept
                // as a map.
                assertEquals("T", boards.getString("scoreboards.b.title.text"));
                assertEquals(60, boards.getInt("scoreboards.b.title.refresh-ticks"));
                assertEquals(List.of("x", Map.of("text", "y", "score", "7")), boards.getList("scoreboards.b.pages.default.lines"));
                assertFalse(boards.contains("scoreboards.b.lines"));
            }
        }
        // The untouched version-5 file must be reported by the loader as newer than supported.
        YamlConfiguration newer = yaml(folder.resolve("v5"), "config.yml");
        assertTrue(new ScoreboardConfigLoader(new ConditionEngine()).load(newer).errors()
                .contains("config-version 5 is newer than supported version 4"));
    }

    @Test
    void failedMigrationLeavesTheFilesAsTheyWere() throws Exception {
        File dir = folder.toFile();
        // Unreadable YAML must stop the migration with a read error.
        Files.writeString(folder.resolve("config.yml"), "prefix: [x\n");
        assertTrue(new ConfigMigrator().migrateIfRequired(dir, defaults()).error().startsWith("Existing config.yml could not be read"));
        Files.writeString(folder.resolve("config.yml"), "prefix: x\n");
        // With messages.yml left out of the defaults, the bundled file cannot be opened.
        assertEquals("Bundled default messages.yml could not be opened.",
                new ConfigMigrator().migrateIfRequired(dir, defaults("messages.yml")).error());
        // A broken bundled file fails after the backup is written. The folder then holds only that
        // backup and config.yml, and config.yml keeps its old content.
        Map<String, InputStream> broken = defaults();
        broken.put("animations.yml", new ByteArrayInputStream("a: [".getBytes()));
        ConfigMigrator.MigrationResult invalid = new ConfigMigrator().migrateIfRequired(dir, broken);
        assertTrue(invalid.error().startsWith("A bundled configuration is invalid"));
        assertEquals(List.of(invalid.backup().getName(), "config.yml"), names(folder).stream().sorted().toList());
        assertEquals("prefix: x\n", Files.readString(folder.resolve("config.yml")));
    }

    @Test
    void refreshesOnlyTheUnchangedLegacyTitle() throws Exception {
        Path file = folder.resolve("animations.yml");
        // The second animation must come through the refresh unchanged.
        String legacy = TITLE + "  other:\n    frames: [q]\n";
        Files.writeString(file, legacy);
        ConfigMigrator.DefaultRefreshResult result = new ConfigMigrator().refreshLegacyDefaultAnimation(folder.toFile(), defaults().get("animations.yml"));
        assertTrue(result.refreshed(), result.error());
        assertTrue(result.backup().getName().startsWith("animations-before-clean-title-"));
        assertEquals(legacy, Files.readString(result.backup().toPath()));
        YamlConfiguration refreshed = yaml(folder, "animations.yml");
        // Index 2 is the third frame of the new title, and the interval becomes 4.
        assertEquals("<white><bold>VScoreboard</bold></white>", refreshed.getStringList("animations.title.frames").get(2));
        assertEquals(4, refreshed.getInt("animations.title.interval-ticks"));
        assertEquals(List.of("q"), refreshed.getStringList("animations.other.frames"));
        // The backup is deleted so the next checks can show that no new file appears.
        Files.delete(result.backup().toPath());
        // An added interval-ticks or changed frame text marks the title as edited, so it must be
        // kept as written with no backup.
        for (String kept : List.of(TITLE + "    interval-ticks: 5\n", TITLE.replaceFirst("Nimbus", "Mine"))) {
            Files.writeString(file, kept);
            assertFalse(new ConfigMigrator().refreshLegacyDefaultAnimation(folder.toFile(), defaults().get("animations.yml")).refreshed());
            assertEquals(kept, Files.readString(file));
            assertEquals(List.of("animations.yml"), names(folder));
        }
    }
}
