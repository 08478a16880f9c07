/*
 * Checks that each player's sidebar on/off flag and chosen board carry over from the older
 * toggles.yml into players.yml, and that they survive a restart. The first test drives a StandIn
 * server through console lines. The second uses PreferenceStore directly: it loads toggles.yml,
 * waits for players.yml to appear, changes two players, closes, and then opens a second store on
 * the same folder.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {
    @TempDir Path folder;

    /**
     * Must match the UUID the StandIn server gives a joining player of that name, or the toggles
     * entry for Alex would not apply and the first assertion would fail.
     */
    static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Test
    void legacyTogglesAreReadAndChoicesSurviveARestart() throws Exception {
        // Board other has a display condition of false, so it is never picked automatically and
        // can only be reached by an explicit select.
        String boards = "scoreboards:\n  main:\n    title: Main\n    selectable: true\n    lines: [m]\n"
                + "  other:\n    title: Other\n    selectable: true\n    display-condition: 'false'\n    lines: [o]\n";
        // The key nope is not a UUID, so it should be logged and dropped rather than loaded.
        String toggles = "players:\n  " + uuid("Alex") + ":\n    username: Alex\n    enabled: false\n  nope:\n    enabled: false\n";
        try (StandIn server = StandIn.with(folder, "scoreboards.yml", boards, "toggles.yml", toggles)) {
            // The two waited ticks let sidebars be built before they are queried.
            String before = server.run("join Alex", "join Bea", "wait 2", "board Alex", "board Bea");
            assertTrue(before.contains("[board Alex] no sidebar") && before.contains("[board Bea] title: Main"), before);
            assertTrue(server.all().contains("[WARNING] Ignoring invalid player UUID in toggles.yml: nope"), server.all());
            // After these commands Alex is shown again on board other, and Bea is hidden.
            server.run("as Alex vsb toggle", "as Alex vsb select other", "as Bea vsb toggle");
            // Only what was persisted to the folder can survive this stop and start.
            server.restart();
            String after = server.run("join Alex", "join Bea", "wait 2", "board Alex", "board Bea");
            assertTrue(after.contains("[board Alex] title: Other") && after.contains("[board Bea] no sidebar"), after);
            assertFalse(server.read("players.yml").contains("nope"));
        }
    }

    @Test
    void legacyTogglesAreWrittenOnceAsPlayersYmlWhichThenWins() throws Exception {
        UUID alex = uuid("Alex"), bea = uuid("Bea"), cem = uuid("Cem");
        File toggles = folder.resolve("toggles.yml").toFile();
        // No username fields are given here, and Bea's entry has no enabled key, so Bea stays
        // enabled by default.
        Files.writeString(toggles.toPath(), "players:\n  " + alex + ":\n    enabled: false\n  " + bea + ":\n    selected-board: other\n");
        Logger logger = Logger.getAnonymousLogger();
        PreferenceStore store = new PreferenceStore(folder.toFile(), logger);
        store.load(toggles);
        assertFalse(store.enabled(alex));
        // A player without selected-board reads as "auto".
        assertEquals("auto", store.selectedBoard(alex));
        // Cem has no entry at all and falls back to enabled.
        assertTrue(store.enabled(bea) && store.enabled(cem));
        assertEquals("other", store.selectedBoard(bea));
        Path players = folder.resolve("players.yml");
        // players.yml may appear in the background, so the test polls up to 100 times 20 ms, two
        // seconds in all.
        for (int i = 0; i < 100 && !Files.exists(players); i++) Thread.sleep(20);
        assertTrue(Files.exists(players));
        store.setSelectedBoard(alex, "Alex", "main");
        store.setEnabled(bea, "Bea", false);
        // The second store sees these changes only if close has written them.
        store.close();
        PreferenceStore again = new PreferenceStore(folder.toFile(), logger);
        // toggles.yml still says Alex auto and Bea enabled, so the results below show that
        // players.yml takes precedence over it.
        again.load(toggles);
        assertFalse(again.enabled(alex) || again.enabled(bea));
        assertEquals("main", again.selectedBoard(alex));
        assertEquals("other", again.selectedBoard(bea));
        again.close();
    }
}
