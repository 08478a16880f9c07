// Stand-in for PlaceholderAPI's entry point: sets %identifier_params% placeholders through the
// registered expansions and leaves the rest as written.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        if (text == null) return null;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(java.util.Locale.ROOT));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    static boolean register(PlaceholderExpansion expansion) {
        // Stores the expansion straight into the map, so no ExpansionRegisterEvent is fired and
        // nothing can cancel the registration, unlike PlaceholderAPI's expansion manager.
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(java.util.Locale.ROOT), expansion) == null;
    }

    static void unregister(PlaceholderExpansion expansion) {
        EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(java.util.Locale.ROOT), expansion);
    }

    /** Stand-in only: lets PlaceholderExpansion reach the registry from its own package. */
    public static final class Registry {
        private Registry() {
        }

        public static boolean register(PlaceholderExpansion expansion) { return PlaceholderAPI.register(expansion); }

        public static void unregister(PlaceholderExpansion expansion) { PlaceholderAPI.unregister(expansion); }
    }
}
