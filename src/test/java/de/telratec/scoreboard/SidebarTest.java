/*
 * Starts a StandIn server with four boards and a five-frame title animation, then reads each
 * player's sidebar back as printed lines. The tests cover a config that fails to load, board
 * choice by world with page rotation and score numbering, and the toggle command for self and
 * others. They also cover select with its permission rules and return to automatic, and the list
 * output. Each test gets its own temporary folder, so files written by one test do not affect
 * another.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the console: start, sidebar, toggle, select, list. */
class SidebarTest {
    // The fallback comes first: conditional boards must still win over it.
    static final String BOARDS = """
            scoreboards:
              main:
                title: '{animation:t}'
                selectable: true
                pages:
                  p: {lines: [m1, {text: m2, score: '7'}, {text: gone, condition: 'false'}]}
              nether:
                title: N
                display-condition: '%vscoreboard_world% == world_nether'
                score-numbers: true
                pages:
                  c: {condition: 'false', lines: [c1]}
                  a: {duration-seconds: 1, lines: [a1, {text: a2, score: x}, a3]}
                  b: {duration-seconds: 1, lines: [b1]}
              end:
                title: E
                display-condition: '%vscoreboard_world% == the_end'
                score-numbers: false
                selectable: true
                permission: end.view
                pages:
                  p: {lines: [{text: e1, score: '5'}]}
              staff:
                display-condition: 'false'
                pages:
                  p: {lines: [s1]}
            """;

    @TempDir Path folder;

    /**
     * Animation t advances one frame every 2 ticks, so main's title goes through F0 to F4 in 10
     * ticks.
     */
    StandIn start() throws Exception {
        return StandIn.with(folder, "scoreboards.yml", BOARDS,
                "animations.yml", "animations: {t: {interval-ticks: 2, frames: [F0, F1, F2, F3, F4]}}");
    }

    @Test
    void brokenBoardsLogEveryErrorAndLeaveThePluginDisabled() throws Exception {
        // Two faults in one board, 16 lines and an unknown animation, check that both are logged
        // in the same startup.
        StandIn.write(folder, "scoreboards.yml", "scoreboards: {b: {title: '{animation:nope}', pages: {p: {lines: "
                + "[a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p]}}}}");
        // The faulty file is already in place, so the server is started directly instead of
        // through with.
        try (StandIn server = new StandIn(folder)) {
            // Combines the startup log with the output of a command sent after the disable.
            String out = server.all() + server.run("vsb list");
            assertTrue(out.contains("[SEVERE] Config: scoreboards.b.pages.p.lines has 16 entries"), out);
            assertTrue(out.contains("[SEVERE] Config: scoreboards.b.title references unknown animation 'nope'."), out);
            assertTrue(out.contains("[SEVERE] VScoreboard was disabled because its configuration is invalid."), out);
            // Once disabled, the plugin's command is refused by the server, not by the plugin.
            assertTrue(out.contains("[console] Cannot execute command 'vsb' in plugin VScoreboard - plugin is disabled."), out);
        }
    }

    @Test
    void eachPlayerSeesTheBoardItsWorldChoosesWithPagesLinesScoresAndFrames() throws Exception {
        try (StandIn server = start()) {
            // Alex stays in world and so gets the fallback board main. Bob in world_nether and Cid
            // in the_end match the other two conditions.
            server.run("join Alex", "join Bob", "join Cid", "world Bob world_nether", "world Cid the_end", "wait 3");
            String alex = server.run("board Alex");
            // On nether, page c has condition false and is skipped, so page a shows first. With
            // score-numbers true, a1 and a3 get 3 and 1, counting down from the three lines, while
            // a2 keeps its own score x.
            String first = server.run("board Bob", "board Cid");
            // Four more ticks are two animation intervals, so the title frame must differ from the
            // one read first.
            String title = server.run("wait 4", "board Alex").lines().findFirst().orElseThrow();
            // With 3, 4 and 16 ticks waited, 23 ticks have passed, beyond page a's one second of
            // 20 ticks, so page b is up.
            String rotated = server.run("wait 16", "board Bob");
            // The line with condition false is left out, so main shows two lines and m2 keeps its
            // given score of 7.
            assertTrue(alex.contains("line 1: m1\n") && alex.contains("line 2: m2 (score: 7)") && !alex.contains("gone"), alex);
            assertTrue(alex.startsWith("[board Alex] title: F") && title.startsWith("[board Alex] title: F"), alex + title);
            assertNotEquals(alex.lines().findFirst().orElseThrow(), title);
            assertTrue(first.contains("title: N\n[board Bob] line 1: a1 (score: 3)\n[board Bob] line 2: a2 (score: x)\n"
                    + "[board Bob] line 3: a3 (score: 1)"), first);
            // score-numbers false on end hides even the explicit score 5 of e1.
            assertTrue(first.contains("[board Cid] title: E\n[board Cid] line 1: e1") && !first.contains("e1 ("), first);
            // Page b has one line, so the counted score is 1.
            assertTrue(rotated.endsWith("title: N\n[board Bob] line 1: b1 (score: 1)"), rotated);
        }
    }

    @Test
    void toggleHidesAndShowsOwnOrAnotherPlayersSidebar() throws Exception {
        try (StandIn server = start()) {
            String off = server.run("join Alex", "wait 2", "as Alex scoreboardtoggle", "wait 2", "board Alex");
            String on = server.run("as Alex scoreboardtoggle", "wait 2", "board Alex");
            // The console toggles another player and that player receives the hidden message. The
            // console's own scoreboardtoggle is refused as player-only.
            String console = server.run("vsb toggle Alex", "wait 2", "board Alex", "scoreboardtoggle");
            assertTrue(off.contains("[Alex] VScoreboard » The scoreboard is now hidden.\n[board Alex] no sidebar"), off);
            assertTrue(on.contains("[Alex] VScoreboard » The scoreboard is now visible.\n[board Alex] title: F"), on);
            assertTrue(console.contains("Toggled the scoreboard for Alex.\n[Alex] VScoreboard » The scoreboard is now hidden.\n"
                    + "[board Alex] no sidebar\n[console] VScoreboard » This command can only be used by players."), console);
        }
    }

    @Test
    void selectHonoursSelectableAndPermissionsAndReturnsToAuto() throws Exception {
        try (StandIn server = start()) {
            // Op joins as an operator, and Cid gets a wildcard select permission.
            server.run("join Alex", "join Op op", "join Cid", "perm Cid vortex.scoreboard.select.*", "wait 2");
            // staff is not selectable, and end needs end.view, which Alex lacks, so these give two
            // permission refusals; nope does not exist.
            String refused = server.run("as Alex vsb select staff", "as Alex vsb select end", "as Alex vsb select nope");
            // After end.view is granted Alex may select end. Op selects staff even though it is
            // not selectable, and Cid selects end through the wildcard.
            String chosen = server.run("perm Alex end.view", "as Alex vsb select end", "as Op vsb select staff",
                    "as Cid vsb select end", "wait 2", "board Alex", "board Op");
            // auto returns Alex to the board chosen by world, main with its F title.
            String auto = server.run("as Alex vsb select auto", "wait 2", "board Alex");
            assertTrue(refused.equals("[Alex] VScoreboard » You do not have permission to do that.\n".repeat(2)
                    + "[Alex] VScoreboard » Unknown scoreboard: nope"), refused);
            assertTrue(chosen.contains("[Alex] VScoreboard » Selected scoreboard end.\n[Op] VScoreboard » Selected scoreboard staff.\n"
                    + "[Cid] VScoreboard » Selected scoreboard end."), chosen);
            // An explicit choice overrides both the world match and staff's display condition of
            // false.
            assertTrue(chosen.contains("[board Alex] title: E") && chosen.contains("[board Op] line 1: s1"), chosen);
            assertTrue(auto.contains("Automatic scoreboard selection is now active.\n[board Alex] title: F"), auto);
        }
    }

    @Test
    void listShowsEveryBoardWithItsPageCount() throws Exception {
        try (StandIn server = start()) {
            String list = server.run("vsb list");
            // Boards are listed in config order, and nether's count of 3 includes page c, whose
            // condition is always false.
            assertTrue(list.contains("• main — selectable — 1 page(s)\n[console] VScoreboard » • nether — automatic — 3 page(s)\n"
                    + "[console] VScoreboard » • end — selectable — 1 page(s)\n[console] VScoreboard » • staff — automatic — 1 page(s)"), list);
            // A valid config must produce no severe log line at all.
            assertFalse(server.all().contains("[SEVERE]"), server.all());
        }
    }
}
