/*
 * Routes placeholder replacement through PlaceholderAPI behind one static flag that initialize
 * sets from whether that plugin is enabled. Until initialize runs, the flag is false, so text
 * passes through unchanged. The first failing call turns the flag off until initialize runs again.
 */
package de.telratec.scoreboard;

import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class PlaceholderSupport {
    private static volatile boolean available;
    private static volatile Logger logger;

    private PlaceholderSupport() {
    }

    static boolean initialize(JavaPlugin plugin) {
        logger = plugin.getLogger();
        available = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        return available;
    }

    static boolean available() {
        return available;
    }

    static String apply(Player player, String input) {
        String value = input == null ? "" : input;
        // When the API is off, the input is returned as is, with null turned into an empty string.
        if (!available) return value;
        try {
            return PlaceholderAPI.setPlaceholders(player, value);
        } catch (RuntimeException | LinkageError exception) {
            disable("PlaceholderAPI became unavailable. External placeholders will remain unchanged.", exception);
            return value;
        }
    }

    static void disable(String reason, Throwable exception) {
        boolean wasAvailable = available;
        available = false;
        // Logs only on the change from available to off, so repeated failures give a single
        // warning.
        if (wasAvailable && logger != null) logger.log(Level.WARNING, reason, exception);
    }
}
