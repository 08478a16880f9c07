/*
 * Drives the in-game chest editor end to end. Slot clicks and chat answers create a board, set its
 * title and score numbers, add pages and lines, and later delete them again. After every saving
 * step, saved() checks that the previous file became the newest backup, with at most two backups
 * kept. The test also checks that refused input leaves the file untouched and that the editor can
 * be switched off in config.yml.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
    @TempDir Path folder;
    /**
     * Counts the saves so far. The expected backup count is min(saves, 2) because the config caps
     * backups at 2.
     */
    private int saves;

    /** Runs the lines as one saved change: the old file is the newest backup, at most 2 are kept. */
    private String saved(StandIn server, String... lines) throws Exception {
        String before = server.read("scoreboards.yml");
        server.run(lines);
        File[] backups = server.data("backups").toFile().listFiles();
        // The test relies on name order putting the newest backup last, and that backup must equal
        // the file as it was before the change.
        Arrays.sort(backups);
        // One backup after the first save, two after the second, and still two after that, since
        // backup-limit is 2.
        assertEquals(Math.min(++saves, 2), backups.length, server.all());
        assertEquals(before, Files.readString(backups[backups.length - 1].toPath()));
        return server.read("scoreboards.yml");
    }

    @Test
    void editsBoardsPagesAndLinesThroughChestAndChat() throws Exception {
        // backup-limit 2 here sets the cap that saved() checks.
        try (StandIn server = StandIn.with(folder, "config.yml", "config-version: 4\neditor:\n  backup-limit: 2\n")) {
            assertTrue(server.run("vsb editor").contains("can only be used by players"));
            // The player joins as operator and opens the editor. The following chat answer 'Extra'
            // must create a board stored under the key extra.
            server.run("join Alex op", "wait 2", "as Alex vsb editor", "click Alex 49");
            assertTrue(saved(server, "chat Alex Extra", "wait 1").contains("  extra:"));
            assertTrue(saved(server, "click Alex 0", "chat Alex <red>Hi", "wait 1").contains("title: <red>Hi"));
            assertTrue(saved(server, "click Alex 1").contains("score-numbers: true"));
            assertTrue(saved(server, "click Alex 48", "chat Alex p2", "wait 1").contains("      p2:"));
            assertTrue(saved(server, "click Alex 49").contains("<gray>New line"));
            saved(server, "chat Alex <blue>Added", "wait 1");
            assertTrue(saved(server, "click Alex 1 shift", "chat Alex 42", "wait 1").contains("score: '42'"));
            // The right click on slot 0 must leave no 'New page' text in the file.
            assertFalse(saved(server, "click Alex 0 right").contains("New page"));
            String board = server.run("wait 3", "board Alex");
            // The board must end with the chosen title and the added line carrying score 42.
            assertTrue(board.endsWith("title: <red>Hi\n[board Alex] line 1: <blue>Added (score: 42)"), board);

            // Snapshot of the file, so the refused edits below can be shown to change nothing.
            String file = server.read("scoreboards.yml");
            assertTrue(server.run("click Alex 0", "chat Alex cancel", "wait 1").contains("[Alex] inventory: Edit: extra/p2"));
            // Three inputs are refused: a title naming an unknown animation, and the page ids 'bad
            // id!' and 'p.3', which contain characters other than letters, digits, underscores and
            // dashes.
            String refused = server.run("click Alex 45", "click Alex 0", "chat Alex {animation:nope}", "wait 1",
                    "as Alex vsb editor extra", "click Alex 48", "chat Alex bad id!", "wait 1", "click Alex 48", "chat Alex p.3", "wait 1");
            assertTrue(refused.contains("[Alex] Change rejected: scoreboards.extra.title references unknown animation 'nope'."), refused);
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // exactly the number of refusals, here 2.
            assertEquals(2, refused.split("\\[Alex] Use only letters, numbers, underscores or dashes\\.", -1).length - 1, refused);
            assertEquals(file, server.read("scoreboards.yml"));

            // These click pairs must remove page p2 and then board extra from the file, each as
            // its own saved change.
            assertFalse(saved(server, "click Alex 10 right", "click Alex 11").contains("p2:"));
            assertFalse(saved(server, "click Alex 53", "click Alex 11").contains("extra:"));
            assertTrue(server.run("wait 3", "board Alex").contains("line 2: <gray>Online: <white>1"));

            // With editor.enabled false, a reload makes the editor command refuse even an
            // operator.
            server.write("config.yml", "config-version: 4\neditor:\n  enabled: false\n");
            assertTrue(server.run("vsb reload", "as Alex vsb editor").contains("[Alex] VScoreboard » The in-game editor is disabled in config.yml."));
        }
    }
}
