/*
 * Feeds YAML strings straight to ScoreboardConfigLoader and checks that one load reports every
 * problem at once instead of stopping at the first. The first test breaks one value in each
 * top-level section. The second breaks boards, pages and lines, and adds legacy-format entries
 * that should only warn. Messages are matched by prefix, so trailing detail such as a parser's
 * wording may change without breaking the tests.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ScoreboardConfigLoaderTest {
    /**
     * Builds the configuration in memory, so no files are read, with a fresh ConditionEngine on
     * each call.
     */
    static ConfigLoadResult load(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return new ScoreboardConfigLoader(new ConditionEngine()).load(config);
    }

    /**
     * Each expected text only has to be the start of some entry; order and any extra entries are
     * not checked.
     */
    static void has(List<String> found, String... starts) {
        for (String start : starts) assertTrue(found.stream().anyMatch(entry -> entry.startsWith(start)), start + " in " + found);
    }

    @Test
    void collectsSettingAnimationBarAndMessageErrors() throws Exception {
        // Version 5 is one above the supported 4. Each section carries exactly one bad value, such
        // as an interval of 0, width 65 against a limit of 64, and length 41 against 40. There is
        // no scoreboards section, which is also an error.
        ConfigLoadResult result = load("""
                config-version: 5
                settings: {scheduler-interval-ticks: 0}
                visuals: {date-format: 'dd{'}
                sprites: {unsupported-fallback: '<SPRITE:x>'}
                messages: {prefix: '<color:nonsense>p'}
                animations:
                  a: {type: wobble}
                  b: {type: frames}
                  c: {type: scroll}
                  d: {type: typewriter, text: x, width: 65}
                bars:
                  e: {length: 41}
                """);
        // Any collected error makes the result invalid.
        assertFalse(result.valid());
        has(result.errors(), "config-version 5 is newer than supported version 4",
                "settings.scheduler-interval-ticks must be at least 1.", "visuals.date-format is invalid: ",
                "sprites.unsupported-fallback cannot contain another <sprite> tag.",
                "messages.prefix contains invalid MiniMessage: tag 'color'",
                "animations.a.type must be frames, scroll or typewriter.",
                "animations.b.frames must contain at least one frame.",
                "animations.c.text cannot be empty for scroll animations.",
                "animations.d.width must be between 1 and 64.", "bars.e.length must be between 1 and 40.",
                "No scoreboards are configured below 'scoreboards'.");
        // None of these problems counts as a warning, and version 5 is not legacy, so no legacy
        // warning appears either.
        assertTrue(result.warnings().isEmpty(), result.warnings().toString());
    }

    @Test
    void collectsBoardPageAndLineErrorsAndLegacyWarnings() throws Exception {
        // Version 3 should give a legacy warning. Page empty has no lines, and big has 16 lines
        // against a limit of 15. Page dup has an incomplete condition, refresh-ticks values of
        // "ten" and 0, and line ids a and A. Board none has neither pages nor lines, while old
        // uses the legacy lines list.
        ConfigLoadResult result = load("""
                config-version: 3
                scoreboards:
                  b:
                    title: '{animation:nope}'
                    display-condition: '(true'
                    score-numbers: maybe
                    pages:
                      empty: {}
                      big: {lines: [a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p]}
                      dup:
                        condition: 'true &&'
                        lines:
                          - {id: a, text: '{bar:nope}', refresh-ticks: ten}
                          - {id: A, text: x, refresh-ticks: 0, condition: '(x'}
                  none: {title: x}
                  old: {lines: [legacy]}
                """);
        assertFalse(result.valid());
        // Shared prefixes for board b and for the line list of its dup page.
        String b = "scoreboards.b.", dup = b + "pages.dup.lines";
        // The duplicate-id message for ids a and A shows that line ids are compared without regard
        // to case.
        has(result.errors(), b + "display-condition: Missing closing parenthesis",
                b + "score-numbers must be true, false or configured.", b + "pages.empty.lines is missing.",
                b + "pages.big.lines has 16 entries; Minecraft scoreboards support at most 15.",
                b + "pages.dup.condition: Expected a condition", dup + "[0].refresh-ticks must be a positive whole number.",
                dup + "[1].refresh-ticks must be at least 1.", dup + " contains duplicate line id 'a'.",
                dup + "[1].condition: Missing closing parenthesis", b + "title references unknown animation 'nope'.",
                b + "pages.dup.a references unknown bar 'nope'.", "scoreboards.none must define either 'pages' or 'lines'.");
        // The legacy board must load without any error, only with the warning checked below.
        assertFalse(String.join("\n", result.errors()).contains("scoreboards.old"), result.errors().toString());
        has(result.warnings(), "Legacy config detected (version 3).",
                "scoreboards.old uses the legacy 'lines' format; it was loaded as page 'default'.");
    }
}
