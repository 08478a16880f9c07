/*
 * Boots the plugin in a StandIn server with two boards and checks how it behaves around other
 * plugins and server events. Each test builds config.yml from a version-4 header plus its own
 * section. Several tests restart an integration partway through to show that the plugin keeps
 * working without it.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telratec.scoreboard.api.VScoreboardApi;
import de.telratec.scoreboard.api.event.VScoreboardChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Worlds, takeover, PlaceholderAPI, MiniPlaceholders, sprites, API, metrics. */
class IntegrationsTest {
    /**
     * hurt is shown only while health is below 10, and when its condition passes it replaces main.
     * main picks its page by whether the player has selected main. The auto page mixes two
     * MiniPlaceholders tags, a PlaceholderAPI placeholder and two sprite tags.
     */
    static final String BOARDS = """
            scoreboards:
              hurt:
                title: Hurt
                display-condition: '%vscoreboard_health% < 10'
                pages: {p: {lines: [hurt]}}
              main:
                title: Main
                selectable: true
                pages:
                  picked: {condition: '%vscoreboard_selected% == main', lines: ['picked %vscoreboard_selected%']}
                  auto:
                    condition: '%vscoreboard_selected% != main'
                    lines: ['<standin_online> <standin_name> %vscoreboard_selected%', 'x<sprite:item/diamond><sprite:blocks:block/stone>']
            """;
    @TempDir Path folder;

    /**
     * The config body must be YAML that can follow the version line. An empty string leaves
     * everything at its defaults.
     */
    StandIn start(String config) throws Exception {
        return StandIn.with(folder, "config.yml", "config-version: 4\n" + config, "scoreboards.yml", BOARDS);
    }

    @Test
    void disabledWorldsIgnoreCaseAndRespawnReevaluatesAtOnce() throws Exception {
        // The world is listed as World_Nether but the player moves to world_nether, so the match
        // must ignore case.
        try (StandIn server = start("compatibility: {disabled-worlds: [World_Nether]}\n")) {
            assertTrue(server.run("join Alex", "wait 3", "board Alex").contains("title: Main"));
            assertTrue(server.run("world Alex world_nether", "wait 2", "board Alex").contains("no sidebar"));
            assertTrue(server.run("world Alex world", "wait 2", "board Alex").contains("title: Main"));
            // Health 5 satisfies hurt's condition, and the respawn must bring the switch within
            // the short wait that follows.
            assertTrue(server.run("set Alex health 5", "respawn Alex", "wait 2", "board Alex").contains("title: Hurt"));
        }
    }

    @Test
    void takeoverStepsAsideUntilTheResumeDelayHasPassed() throws Exception {
        try (StandIn server = start("compatibility: {takeover-protection: {resume-delay-seconds: 1}}\n")) {
            // 'foreign' gives the player another sidebar, and the board must step aside.
            assertTrue(server.run("join Alex", "wait 3", "foreign Alex", "wait 2", "board Alex").contains("no sidebar"));
            // Right after the foreign sidebar is restored the board is still absent. Only after
            // the further wait does main come back.
            assertTrue(server.run("wait 10", "restore Alex", "wait 4", "board Alex").contains("no sidebar"));
            assertTrue(server.run("wait 24", "board Alex").contains("title: Main"));
            server.write("config.yml", "config-version: 4\ncompatibility: {takeover-protection: {enabled: false}}\n");
            // With takeover protection off, a foreign sidebar no longer hides the board.
            assertTrue(server.run("vsb reload", "foreign Alex", "wait 4", "board Alex").contains("title: Main"));
        }
    }

    @Test
    void placeholderApiAnswersFromThePlayersStateAndIsOptional() throws Exception {
        try (StandIn server = start("")) {
            // Before any selection, the selected placeholder reads auto.
            assertTrue(server.run("join Alex", "wait 3", "board Alex").contains("Alex auto"));
            assertTrue(server.run("as Alex vsb select main", "wait 3", "board Alex").contains("line 1: picked main"));
            // One papi call answers the selected, board, page, enabled and active placeholders as
            // a space-separated line.
            assertEquals("[papi] main main picked true main", server.run("papi Alex %vscoreboard_selected% "
                    + "%vscoreboard_board% %vscoreboard_page% %vscoreboard_enabled% %vscoreboard_active%"));
            // After the toggle, enabled is false and board reads none. getLast picks the papi line
            // out of the combined output.
            assertEquals("[papi] false/none", server.run("as Alex vsb toggle", "papi Alex %vscoreboard_enabled%/%vscoreboard_board%").lines().toList().getLast());
            // Without PlaceholderAPI a warning is logged and its placeholder stays literal, while
            // the MiniPlaceholders tags still render for the new player.
            server.restart("PlaceholderAPI");
            assertTrue(server.all().contains("[WARNING] PlaceholderAPI is not active."), server.all());
            assertTrue(server.run("join Bob", "wait 3", "board Bob").contains("line 1: 1 Bob %vscoreboard_selected%"));
        }
    }

    @Test
    void miniPlaceholdersTagsRenderPerViewerAndAreOptional() throws Exception {
        try (StandIn server = start("")) {
            // Both players see the same online count but each sees their own name, so the tags
            // resolve per viewer.
            server.run("join Alex", "join Bob", "wait 3");
            assertTrue(server.run("board Alex").contains("line 1: 2 Alex auto"));
            assertTrue(server.run("board Bob").contains("line 1: 2 Bob auto"));
            assertTrue(server.run("vsb debug Alex").contains("MiniPlaceholders: active"));
            // After the restart the player must join again. The unresolved tags then appear
            // escaped as text, and debug reports MiniPlaceholders as not installed.
            server.restart("MiniPlaceholders");
            server.run("join Alex", "wait 3");
            assertTrue(server.run("board Alex").contains("line 1: \\<standin_online> \\<standin_name> auto"));
            assertTrue(server.run("vsb debug Alex").contains("MiniPlaceholders: not installed"));
        }
    }

    @Test
    void spritesRenderFallBackWhenDisabledAndThreeArgumentsAreReported() throws Exception {
        try (StandIn server = start("")) {
            // The short sprite forms must come out as full namespaced ids, with and without an
            // atlas.
            String board = server.run("join Alex", "wait 3", "board Alex");
            assertTrue(board.contains("x<sprite:'minecraft:item/diamond'/><sprite:'minecraft:blocks':'minecraft:block/stone'>"), board);
            // With sprites disabled, sprite tags give way to the configured fallback text.
            server.write("config.yml", "config-version: 4\nsprites: {enabled: false, unsupported-fallback: '<red>S'}\n");
            assertTrue(server.run("vsb reload", "wait 3", "board Alex").contains("line 2: x<red>S"));
            // 'a:b:c' gives three arguments, more than [atlas] and sprite, so validate names the
            // sprite tag.
            server.write("scoreboards.yml", BOARDS.replace("item/diamond", "a:b:c"));
            assertTrue(server.run("vsb validate").contains("tag 'sprite': Sprite tag accepts only [atlas] and sprite"));
        }
    }

    @Test
    void apiShowsClearsAndHidesBoardsAndFiresChangeEvents() throws Exception {
        try (StandIn server = start("")) {
            server.run("join Alex", "wait 3");
            // The API comes from the Bukkit services manager. The listener records each change
            // event as previous>board/page.
            VScoreboardApi api = Bukkit.getServicesManager().load(VScoreboardApi.class);
            Player alex = Bukkit.getPlayerExact("Alex");
            List<String> changes = new CopyOnWriteArrayList<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler void on(VScoreboardChangeEvent event) {
                    changes.add(event.getPreviousBoardId() + ">" + event.getBoardId() + "/" + event.getPageId());
                }
            }, server.plugin());
            // Ids compare as a set, so order does not matter. An unknown id is refused, while
            // 'HURT' is accepted and reported back as hurt.
            assertEquals(Set.of("hurt", "main"), api.getBoardIds());
            assertFalse(api.showBoard(alex, "nope", 20));
            assertTrue(api.showBoard(alex, "HURT", 20));
            assertTrue(server.run("wait 3", "board Alex").contains("title: Hurt"));
            assertEquals("hurt", api.getActiveBoardId(alex).orElseThrow());
            // Shown with 20, hurt has given way to main again by the time the wait of 22 is over.
            assertTrue(server.run("wait 22", "board Alex").contains("title: Main"));
            api.showBoard(alex, "hurt", 0);
            server.run("wait 3");
            // clearBoard ends the forced board, and main returns.
            api.clearBoard(alex);
            assertTrue(server.run("wait 3", "board Alex").contains("title: Main"));
            // Disabling removes the sidebar and fires an event whose new board and page are null.
            api.setEnabled(alex, false);
            assertTrue(server.run("wait 3", "board Alex").contains("no sidebar"));
            assertFalse(api.isEnabled(alex));
            // Five events in order: two forced shows of hurt, each followed by the return to main,
            // and then the disable.
            assertEquals(List.of("main>hurt/p", "hurt>main/auto", "main>hurt/p", "hurt>main/auto", "main>null/null"), changes);
        }
    }

    @Test
    void metricsStartWithTheirOwnSwitchOff() throws Exception {
        try (StandIn server = start("")) {
            // The bStats config file must exist with collection off and a server id, and nothing
            // from bStats or at SEVERE level may reach the log.
            String bStats = Files.readString(folder.resolve("plugins/bStats/config.yml"));
            assertTrue(bStats.contains("enabled: false") && bStats.contains("serverUuid:"), bStats);
            assertFalse(server.all().contains("[SEVERE]") || server.all().contains("bStats"), server.all());
        }
    }
}
