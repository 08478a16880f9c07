/*
 * Turns configured scoreboard text into the final string for one player. render first substitutes
 * the fixed %vscoreboard_...% placeholders with live server and player values, then replaces each
 * {animation:id} or {bar:id} token. Animations derive their frame, scroll window or typewriter
 * prefix from the wall clock cut into 50 ms ticks, so repeated calls advance them without stored
 * state. Bars resolve their value and maximum through the same built-ins plus PlaceholderSupport
 * and draw a proportional run of full and empty segments. effectiveRefreshTicks and tokenIds let
 * callers refresh a line at least as often as its fastest animation.
 */
package de.telratec.scoreboard;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;

/** Expands fixed built-ins and dynamic animation/bar references. */
final class TextRenderer {
    /**
     * Group 1 is the token type and group 2 the id (letters, digits, underscore, dot, hyphen); for
     * example "{bar:hp}" yields "bar" and "hp".
     */
    private static final Pattern TOKEN = Pattern.compile("\\{(animation|bar):([a-zA-Z0-9_.-]+)}");

    /** Lazily-resolved max-health attribute. */
    private static volatile Attribute maxHealthAttribute;
    /**
     * A separate flag is needed because null is a valid lookup result when neither attribute name
     * exists; without it the reflective search would repeat on every call.
     */
    private static volatile boolean maxHealthAttributeResolved;

    /**
     * Built-ins are replaced before tokens are matched, and the tokens' output is never rescanned,
     * so placeholders produced by an animation or bar stay literal.
     */
    String render(String input, Player player, PluginSettings settings, String boardId, String pageId) {
        String output = input == null ? "" : input;
        output = replaceBuiltIns(output, player, settings, boardId, pageId);
        Matcher matcher = TOKEN.matcher(output);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String type = matcher.group(1);
            // Ids are lowercased before lookup, so "{bar:HP}" and "{bar:hp}" resolve to the same
            // entry.
            String id = matcher.group(2).toLowerCase(Locale.ROOT);
            String replacement = type.equals("animation")
                    ? animation(id, settings.animations()) : bar(id, player, settings, boardId, pageId);
            // Without quoting, a "$" or "\" in the replacement would be read by appendReplacement
            // as a group reference or escape.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Uses the fastest animation interval on a line, capped by the configured refresh. */
    long effectiveRefreshTicks(String text, long configuredTicks, PluginSettings settings) {
        // A configured value of zero or below is raised to one tick.
        long refresh = Math.max(1L, configuredTicks);
        for (String animationId : tokenIds(text, "animation")) {
            AnimationDefinition animation = settings.animations().get(animationId.toLowerCase(Locale.ROOT));
            // Unknown ids are skipped; with configured 20 and an animation interval of 5, the
            // result is 5.
            if (animation != null) refresh = Math.min(refresh, animation.intervalTicks());
        }
        return refresh;
    }

    /** Returns the IDs of the tokens of the given type used by a line. */
    static List<String> tokenIds(String text, String type) {
        List<String> ids = new ArrayList<>();
        if (text == null) return ids;
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) if (matcher.group(1).equals(type)) ids.add(matcher.group(2));
        return ids;
    }

    private String replaceBuiltIns(String input, Player player, PluginSettings settings, String boardId, String pageId) {
        ZonedDateTime now = ZonedDateTime.now();
        // Only the first of the server's TPS averages is used, capped at 20 so the value and bar
        // never exceed the nominal rate.
        double tps = Math.min(20.0, Bukkit.getTPS()[0]);
        double mspt = Bukkit.getAverageTickTime();
        int ping = player.getPing();
        Attribute maximumHealthType = maxHealthAttribute();
        // Falls back to 20 when the attribute constant or the player's attribute instance is
        // missing.
        double maximumHealth = maximumHealthType == null || player.getAttribute(maximumHealthType) == null
                ? 20.0 : player.getAttribute(maximumHealthType).getValue();
        // Each placeholder is wrapped in percent signs, so "%vscoreboard_ping%" cannot match
        // inside "%vscoreboard_ping_color%" and the replacement order is irrelevant. ofPattern
        // throws IllegalArgumentException on an invalid configured pattern, which then propagates
        // out of render.
        return input.replace("%vscoreboard_time%", now.format(DateTimeFormatter.ofPattern(settings.timeFormat())))
                .replace("%vscoreboard_date%", now.format(DateTimeFormatter.ofPattern(settings.dateFormat())))
                .replace("%vscoreboard_world%", player.getWorld().getName())
                .replace("%vscoreboard_board%", boardId)
                .replace("%vscoreboard_page%", pageId)
                .replace("%vscoreboard_enabled%", "true")
                .replace("%vscoreboard_ping%", Integer.toString(ping))
                .replace("%vscoreboard_health%", compactNumber(player.getHealth()))
                .replace("%vscoreboard_max_health%", compactNumber(maximumHealth))
                .replace("%vscoreboard_online%", Integer.toString(Bukkit.getOnlinePlayers().size()))
                .replace("%vscoreboard_max_players%", Integer.toString(Bukkit.getMaxPlayers()))
                .replace("%vscoreboard_ping_color%", pingColor(ping))
                .replace("%vscoreboard_ping_bar%", compactBar(Math.max(0, 300 - ping), 300.0, 10, pingColor(ping) + "■", "<dark_gray>■"))
                .replace("%vscoreboard_tps%", String.format(Locale.US, "%.2f", tps))
                .replace("%vscoreboard_tps_color%", tpsColor(tps))
                .replace("%vscoreboard_tps_bar%", compactBar(tps, 20.0, 10, tpsColor(tps) + "■", "<dark_gray>■"))
                .replace("%vscoreboard_mspt%", String.format(Locale.US, "%.2f", mspt))
                .replace("%vscoreboard_mspt_color%", msptColor(mspt));
    }

    private String animation(String id, Map<String, AnimationDefinition> animations) {
        AnimationDefinition animation = animations.get(id);
        if (animation == null) return "";
        // Ticks come from the wall clock at 50 ms each rather than the server tick counter, so
        // every viewer sees the same frame whatever the server lag.
        long ticks = System.currentTimeMillis() / 50L;
        long step = ticks / Math.max(1L, animation.intervalTicks());
        return switch (animation.type()) {
            // Frames cycle by step; step 7 over 3 frames shows frame index 1.
            case FRAMES -> animation.frames().isEmpty()
                    ? "" : animation.frames().get((int) (step % animation.frames().size()));
            case SCROLL -> animation.style() + scroll(animation.text(), animation.spacer(), animation.width(), step);
            case TYPEWRITER -> animation.style()
                    + typewriter(animation.text(), animation.pauseTicks(), animation.intervalTicks(), step);
        };
    }

    static String scroll(String text, String spacer, int width, long step) {
        int[] source = (text + spacer).codePoints().toArray();
        if (source.length == 0) return "";
        StringBuilder result = new StringBuilder();
        // Example: "ab" plus spacer " " gives 3 code points; step 4 starts at index 1, and width 2
        // yields "b ". Working on code points keeps surrogate pairs intact.
        int start = (int) (step % source.length);
        for (int i = 0; i < width; i++) result.appendCodePoint(source[(start + i) % source.length]);
        return result.toString();
    }

    /* Reveals one glyph at a time, then keeps the completed line until the configured pause expires. */
    static String typewriter(String text, long pauseTicks, long intervalTicks, long step) {
        int[] codePoints = text.codePoints().toArray();
        if (codePoints.length == 0) return "";
        // Example: text "Hi", pause 10 and interval 4 give 3 pause steps and a cycle of 5, so the
        // steps show "H", "Hi", "Hi", "Hi", "Hi".
        long pauseSteps = (long) Math.ceil((double) pauseTicks / Math.max(1L, intervalTicks));
        // Even with zero pause the cycle has one spare step, so the full text is held for at least
        // one step after it is completed.
        long cycle = codePoints.length + Math.max(1L, pauseSteps);
        int visible = (int) Math.min(codePoints.length, step % cycle + 1L);
        return new String(codePoints, 0, visible);
    }

    private String bar(String id, Player player, PluginSettings settings, String boardId, String pageId) {
        BarDefinition bar = settings.bars().get(id);
        if (bar == null) return "";
        // Only built-ins and PlaceholderSupport are applied to bar values; nested animation or bar
        // tokens are not expanded.
        String rawValue = replaceBuiltIns(bar.value(), player, settings, boardId, pageId);
        String rawMaximum = replaceBuiltIns(bar.maximum(), player, settings, boardId, pageId);
        rawValue = PlaceholderSupport.apply(player, rawValue);
        rawMaximum = PlaceholderSupport.apply(player, rawMaximum);
        double value = number(rawValue, 0.0);
        // Unparseable values become 0 and maximums 100, and the maximum is kept above zero so the
        // division in compactBar never divides by zero or a negative.
        double maximum = Math.max(0.0001, number(rawMaximum, 100.0));
        return compactBar(value, maximum, bar.length(), bar.full(), bar.empty());
    }

    /** Builds a bar of the given length, filled in proportion to value / maximum. */
    private static String compactBar(double value, double maximum, int length, String full, String empty) {
        // Clamping makes values above the maximum draw a full bar. Example: 45 of 60 at length 10
        // gives 7.5, which rounds to 8 full and 2 empty.
        double ratio = Math.max(0.0, Math.min(1.0, value / maximum));
        int filled = (int) Math.round(ratio * length);
        return full.repeat(filled) + empty.repeat(Math.max(0, length - filled));
    }

    private static double number(String value, double fallback) {
        try {
            // Commas become dots, so "7,5" parses as 7.5.
            return Double.parseDouble(value.replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String compactNumber(double value) {
        // Whole values print without decimals, so 20.0 gives "20" and 13.46 gives "13.5".
        return value == Math.rint(value)
                ? Long.toString(Math.round(value)) : String.format(Locale.US, "%.1f", value);
    }

    /** Returns the first public Attribute field found among the given names, or null. */
    private static Attribute findAttribute(String... names) {
        for (String name : names) {
            try {
                // Names are tried in order, and the first one that exists as a public static field
                // on Attribute wins.
                return (Attribute) Attribute.class.getField(name).get(null);
            } catch (ReflectiveOperationException ignored) {
                // Try the next name.
            }
        }
        return null;
    }

    /** Resolves the attribute once, on first use. */
    private static Attribute maxHealthAttribute() {
        // Double-checked locking: the attribute is written before the volatile flag, so a thread
        // that sees the flag set also sees the attribute.
        if (!maxHealthAttributeResolved) {
            synchronized (TextRenderer.class) {
                if (!maxHealthAttributeResolved) {
                    maxHealthAttribute = findAttribute("MAX_HEALTH", "GENERIC_MAX_HEALTH");
                    maxHealthAttributeResolved = true;
                }
            }
        }
        return maxHealthAttribute;
    }

    private static String pingColor(int ping) {
        // Ping below 80 is green, 80 to 159 yellow, and anything higher red.
        if (ping < 80) return "<green>";
        if (ping < 160) return "<yellow>";
        return "<red>";
    }

    private static String tpsColor(double tps) {
        // TPS from 19 is green, from 17 yellow, and below 17 red.
        if (tps >= 19.0) return "<green>";
        if (tps >= 17.0) return "<yellow>";
        return "<red>";
    }

    private static String msptColor(double mspt) {
        // MSPT up to 40 is green, up to 50 yellow, and above 50 red.
        if (mspt <= 40.0) return "<green>";
        if (mspt <= 50.0) return "<yellow>";
        return "<red>";
    }
}
