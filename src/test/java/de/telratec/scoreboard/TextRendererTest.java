/*
 * Checks TextRenderer's pure scroll and typewriter frame helpers with fixed steps. It also renders
 * bars and animations through a running StandIn server, and checks how a line's refresh interval
 * is shortened by the fastest animation it uses.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextRendererTest {
    @TempDir Path folder;

    @Test
    void scrollWrapsByCodePointAndTypewriterHoldsTheFullTextForThePause() {
        // The arguments are text, spacer, width and step; the window wraps over text plus spacer.
        // For example, "ab" plus " " is 3 long, so step 2 with width 2 gives " a". "a😀b" has 3
        // code points, so step 4 starts at 4 mod 3 = 1 and gives "😀b". Empty text gives "".
        assertEquals(List.of(" a", "ab ab", "😀b", ""), List.of(TextRenderer.scroll("ab", " ", 2, 2),
                TextRenderer.scroll("ab", " ", 5, 0), TextRenderer.scroll("a😀b", "", 2, 4), TextRenderer.scroll("", "", 3, 1)));
        List<String> steps = new ArrayList<>();
        for (int step = 0; step < 7; step++) steps.add(TextRenderer.typewriter("abc", 10, 4, step));
        for (int step = 0; step < 4; step++) steps.add(TextRenderer.typewriter("ab", 0, 4, step));
        // For "abc", steps 0 to 2 grow the text, steps 3 to 5 hold it and step 6 restarts at "a".
        // For "ab" with 0 as the second argument, the full text lasts only steps 1 and 2.
        assertEquals(List.of("a", "ab", "abc", "abc", "abc", "abc", "a", "a", "ab", "ab", "a"), steps);
    }

    @Test
    void barsFillByValueOverMaximumAndRefreshFollowsTheFastestAnimation() throws Exception {
        try (StandIn server = StandIn.with(folder, "scoreboards.yml", "scoreboards: {d: {pages: {p: {lines: [x]}}}}", "animations.yml", """
                animations:
                  slow: {interval-ticks: 10, frames: [s]}
                  fast: {type: scroll, interval-ticks: 5, text: f, width: 3, spacer: '', style: '<red>'}
                bars:
                  half: {value: '6,25', maximum: '10', length: 4, full: '#', empty: '-'}
                  ping: {value: '%vscoreboard_ping%', maximum: '300', length: 4, full: '#', empty: '-'}
                  text: {value: 'high', maximum: '10', length: 4, full: '#', empty: '-'}
                  nomax: {value: '25', maximum: 'x', length: 4, full: '#', empty: '-'}
                  zero: {value: '5', maximum: '-5', length: 4, full: '#', empty: '-'}
                  low: {value: '-3', maximum: '10', length: 4, full: '#', empty: '-'}
                """)) {
            // The ping of 150 fills in %vscoreboard_ping% for the ping bar.
            server.run("join Alex", "set Alex ping 150");
            PluginSettings settings = server.plugin().currentSettings();
            TextRenderer renderer = new TextRenderer();
            // half is 6.25 of 10, with the comma read as a decimal point, over 4 cells: 2.5, shown
            // as 3 filled. ping is 150/300 of 4, so 2 filled. A non-numeric value gives none and a
            // negative maximum fills all cells. LOW shows that bar names ignore case. {bar:a b}
            // stays literal, and the unknown {bar:none} renders empty.
            assertEquals("###-|##--|----|#---|####|----|<red>fff|s|{bar:a b}|",
                    renderer.render("{bar:half}|{bar:ping}|{bar:text}|{bar:nomax}|{bar:zero}|{bar:LOW}|{animation:fast}"
                            + "|{animation:slow}|{bar:a b}|{bar:none}", Bukkit.getPlayerExact("Alex"), settings, "b", "p"));
            // With animations slow at 10 and FAST at 5, a 20-tick line refreshes every 5 ticks,
            // and a 3-tick line stays at 3. A requested 0 becomes 1. An unknown animation and a
            // bar merely named fast leave 20 unchanged.
            assertEquals(List.of(5L, 3L, 1L, 20L), List.of(
                    renderer.effectiveRefreshTicks("{animation:slow} {animation:FAST}", 20, settings),
                    renderer.effectiveRefreshTicks("{animation:slow}", 3, settings),
                    renderer.effectiveRefreshTicks("x", 0, settings),
                    renderer.effectiveRefreshTicks("{animation:none} {bar:fast}", 20, settings)));
        }
    }
}
