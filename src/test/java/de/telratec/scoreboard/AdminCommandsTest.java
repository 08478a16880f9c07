/*
 * Exercises the admin commands end to end on a StandIn server that starts from two boards and one
 * joined player: reload, validate, preview, debug, timings, and the help and tab completion each
 * permission level sees. Each test opens its server through start(), sends command lines with run,
 * and checks the returned text with has. has only looks for substrings, so the order of fragments
 * is checked only where one expected fragment spans several lines.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {
    /**
     * main has no display condition, so it is the board shown by default. promo passes its
     * condition only in a world named nether and is selectable. Its pages a and b are what the
     * preview and tab completion checks name.
     */
    static final String BOARDS = """
            scoreboards:
              main:
                title: Main
                pages:
                  p: {lines: ['hello']}
              promo:
                title: Promo
                display-condition: '%vscoreboard_world% == nether'
                selectable: true
                pages:
                  a: {lines: ['promo a']}
                  b: {lines: ['promo b']}
            """;
    @TempDir Path folder;

    /**
     * Writes the boards file into the temporary folder, joins one player and waits, so a board is
     * already shown before any test command runs. The caller owns the returned server and must
     * close it, which each test does with try-with-resources.
     */
    StandIn start() throws Exception {
        StandIn server = StandIn.with(folder, "scoreboards.yml", BOARDS);
        server.run("join Alex", "wait 3");
        return server;
    }

    /**
     * Stops at the first missing part and prints the whole output, so a failure shows what the
     * commands actually answered.
     */
    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
    }

    @Test
    void reloadAppliesEditsKeepsTheOldBoardOnErrorsAndNeedsPermission() throws Exception {
        try (StandIn server = start()) {
            // A valid edit must be applied: after the reload the output reports two boards and the
            // board shows the edited line.
            server.write("scoreboards.yml", BOARDS.replace("hello", "edited"));
            has(server.run("vsb reload", "wait 3", "board Alex"), "Configuration reloaded. 2 board(s)", "line 1: edited");
            // An unknown bar reference makes the whole file invalid. The reload must be refused,
            // keeping the title Main and the line 'edited' from the previous successful reload.
            server.write("scoreboards.yml", BOARDS.replace("title: Main", "title: '{bar:nope}'"));
            // The first two commands come from the player without permission and produce the two
            // refusals. Only the console's scoreboardreload reaches validation and reports the
            // error.
            String out = server.run("as Alex vsb reload", "as Alex scoreboardreload", "scoreboardreload", "wait 3", "board Alex");
            has(out, "[Alex] VScoreboard » You do not have permission to do that.\n[Alex] VScoreboard » You do not",
                    "Reload cancelled: 1 error(s) found.", "• scoreboards.main.title references unknown bar 'nope'.",
                    "title: Main", "line 1: edited");
        }
    }

    @Test
    void validateListsErrorsAndWarningsAndChangesNothing() throws Exception {
        try (StandIn server = start()) {
            // The colour argument is invalid, and the appended board uses the old 'lines' key.
            // Only the first counts as an error, and the board still shows 'hello' because
            // validate writes nothing.
            server.write("scoreboards.yml", BOARDS.replace("'hello'", "'<color:nonsense>x'") + "  old: {lines: [x]}\n");
            has(server.run("vsb validate", "wait 3", "board Alex"), "The configuration contains 1 error(s):",
                    "• scoreboards.main.pages.p.line-1 contains invalid MiniMessage: tag 'color'",
                    "• scoreboards.old uses the legacy 'lines' format", "line 1: hello");
        }
    }

    @Test
    void previewShowsAPageForThirtySeconds() throws Exception {
        try (StandIn server = start()) {
            // One batch covers the success case and three refusals: an unknown page, an unknown
            // board and a player who is not online.
            has(server.run("vsb preview promo b Alex", "wait 3", "board Alex", "vsb preview promo x Alex",
                            "vsb preview nope Alex", "vsb preview promo a Bob"),
                    "Started preview promo/b for Alex (30 seconds).", "title: Promo", "line 1: promo b",
                    "Unknown page x in promo.", "Unknown scoreboard: nope", "Player not found.");
            // The wait must outlast the 30-second preview, after which the board falls back to
            // main.
            has(server.run("wait 620", "board Alex"), "title: Main", "line 1: hello");
        }
    }

    @Test
    void debugPrintsStateAndEachConditionWithItsTrace() throws Exception {
        try (StandIn server = start()) {
            // The player is in world 'world'. main has no condition and traces as 'true -> true',
            // while promo's condition is traced from the raw text through the quoted values to
            // false.
            has(server.run("vsb debug Alex"), "Debug: Alex", "Enabled: true | Selection: auto | World: world",
                    "Active: main/p", "Takeover: clear | MiniPlaceholders: active", "• main → true\n", "↳ true -> true",
                    "• promo → false\n", "↳ world == nether -> 'world' == 'nether' -> false");
        }
    }

    @Test
    void timingsCountTaskCallsAndReset() throws Exception {
        try (StandIn server = start()) {
            // At least one task call must have been counted. (?s) lets '.' cross the line breaks
            // of the multi-line output.
            assertTrue(server.run("wait 4", "vsb timings").matches("(?s).*Task calls: [1-9].*"));
            // After a reset, every counter and both timing figures read zero.
            has(server.run("vsb timings reset", "vsb timings"), "counters were reset",
                    "Average task: 0.00 µs | Maximum: 0.000 ms", "Task calls: 0 | Smart skips: 0 | Packet updates: 0");
        }
    }

    @Test
    void helpAndTabCompletionFollowPermissions() throws Exception {
        try (StandIn server = start()) {
            // A second player joins as operator, so completions differ by sender. The player
            // without op sees only list, select and toggle, while the operator and the console see
            // every subcommand.
            String out = server.run("join Op op", "as Alex vsb", "vsb", "tab Alex vsb ", "tab console vsb ",
                    "tab Alex vsb select ", "tab Op vsb select ", "tab console vsb preview ", "tab console vsb preview promo ",
                    "tab console vsb preview promo a ", "tab Op vsb editor m", "tab Op vsb timings ");
            // The editor entry must not appear in the help of the player without op.
            assertFalse(out.contains("[Alex] VScoreboard » /vscoreboard editor"), out);
            // The text block must appear in exactly this order, one line per tab command. For the
            // player without op, select lists only auto and the selectable promo, while the
            // operator also gets main. preview completes boards, then pages, then online players.
            // 'editor m' narrows to main, and timings offers reset.
            has(out, "[Alex] VScoreboard » /vscoreboard list", "[console] VScoreboard » /vscoreboard editor|preview|debug",
                    "[console] VScoreboard » /vscoreboard update", """
                    [tab] list, select, toggle
                    [tab] debug, editor, list, preview, reload, select, timings, toggle, update, validate
                    [tab] auto, promo
                    [tab] auto, main, promo
                    [tab] main, promo
                    [tab] a, b
                    [tab] Alex, Op
                    [tab] main
                    [tab] reset""");
        }
    }
}
