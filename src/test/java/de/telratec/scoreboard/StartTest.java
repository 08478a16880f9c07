/*
 * Starts a StandIn server on an empty folder so the plugin writes out its bundled data files,
 * enables with one board and no warnings or severe lines, and renders that board with placeholders
 * filled in for a joining player.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path folder;

    @Test
    void enablesWithTheBundledFilesAndShowsTheDefaultBoard() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            String board = server.run("join Alex", "wait 5", "board Alex");
            for (String name : new String[] {"config.yml", "scoreboards.yml", "animations.yml", "messages.yml"}) {
                assertTrue(Files.exists(server.data(name)), name);
            }
            assertTrue(server.all().contains("[INFO] VScoreboard 1.0.0 enabled with 1 board(s)."), server.all());
            assertFalse(server.all().contains("[WARNING]") || server.all().contains("[SEVERE]"), server.all());
            assertTrue(board.contains("title: ") && board.contains("VScoreboard"), board);
            // Lines are printed with their MiniMessage tags still in place; Online is 1 because
            // only Alex has joined.
            assertTrue(board.contains("line 2: <gray>Online: <white>1"), board);
            assertTrue(board.contains("line 4: <gray>World: <white>world"), board);
        }
        // Checked after the try block has stopped the server.
        assertTrue(Files.exists(folder.resolve("plugins/VScoreboard/players.yml")));
    }
}
