package de.telratec.scoreboard;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;

/**
 * MiniMessage in which legacy colour and format codes ('&' or '§' with 0-9, a-f, k-o, r,
 * "&#rrggbb" and "&x&r&r&g&g&b&b") work too; a colour ends the formats before it.
 * Sprite and MiniPlaceholders tags resolve through their support classes.
 */
final class LegacyMiniMessage {
    private static final Pattern LEGACY = Pattern.compile("[&§](#[0-9a-fA-F]{6}|[xX](?:[&§][0-9a-fA-F]){6}|[0-9a-fA-Fk-oK-OrR])");
    /** An opening tag that failed; closing tags are matched without a column and fail without arguments. */
    private static final Pattern FAILED_TAG = Pattern.compile("at column \\d+\\RCould not match node '([^']*)' - (.+)");
    private static final Map<Character, String> LEGACY_TAGS = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
            Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"),
            Map.entry('c', "red"), Map.entry('d', "light_purple"), Map.entry('e', "yellow"),
            Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
            Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"),
            Map.entry('r', "reset"));
    /**
     * The standard tags without MiniMessage's own sprite tag, which would otherwise take over a
     * sprite tag that SpriteSupport rejects.
     */
    private static final TagResolver STANDARD_TAGS = new TagResolver() {
        @Override public Tag resolve(String name, ArgumentQueue arguments, Context context) {
            return has(name) ? TagResolver.standard().resolve(name, arguments, context) : null;
        }

        @Override public boolean has(String name) { return !name.equals("sprite") && TagResolver.standard().has(name); }
    };
    private static final MiniMessage MINI_MESSAGE = MiniMessage.builder().tags(STANDARD_TAGS).build();

    private LegacyMiniMessage() {
    }

    /** Parses text without a viewer, so only global MiniPlaceholders tags resolve. */
    static Component mm(String text) {
        return MINI_MESSAGE.deserialize(legacyToMini(text), SpriteSupport.resolver(), MiniPlaceholderSupport.resolver(false));
    }

    /**
     * PlaceholderAPI placeholders are set first, since their answers often carry '§' codes; the
     * player is the target, so audience tags resolve for that player.
     */
    static Component mm(String text, Player player) {
        return MINI_MESSAGE.deserialize(legacyToMini(PlaceholderSupport.apply(player, text)), player,
                SpriteSupport.resolver(), MiniPlaceholderSupport.resolver(true));
    }

    /**
     * Returns null when every known tag in the text parses, otherwise the first failing tag and the
     * reason. Unknown tags stay text and are no error.
     */
    static String formatError(String text) {
        // The debug output arrives in pieces, so it is collected and searched as a whole.
        StringBuilder debug = new StringBuilder();
        MiniMessage debugging = MiniMessage.builder().tags(STANDARD_TAGS)
                .debug(debug::append)
                .build();
        try {
            debugging.deserialize(legacyToMini(text), SpriteSupport.resolver(), MiniPlaceholderSupport.resolver(false));
        } catch (RuntimeException exception) {
            return exception.getMessage();
        }
        Matcher matcher = FAILED_TAG.matcher(debug);
        return matcher.find() ? "tag '" + matcher.group(1) + "': " + matcher.group(2).strip() : null;
    }

    private static String legacyToMini(String text) {
        if (text == null) return "";
        Matcher matcher = LEGACY.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group(1);
            char first = Character.toLowerCase(code.charAt(0));
            String tag = first == '#' ? code : first == 'x' ? "#" + code.replaceAll("[xX&§]", "") : LEGACY_TAGS.get(first);
            // In Minecraft a colour ends every format before it.
            String reset = "klmnor".indexOf(first) < 0 ? "<reset>" : "";
            matcher.appendReplacement(result, Matcher.quoteReplacement(reset + "<" + tag + ">"));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
