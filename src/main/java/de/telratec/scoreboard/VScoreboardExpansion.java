/*
 * Registers vScoreboard placeholders with PlaceholderAPI under the identifier vscoreboard. It
 * reports the plugin's authors and version from its metadata and hands each request's parameter
 * text to the plugin's placeholder method.
 */
package de.telratec.scoreboard;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Thin PlaceholderAPI delegate to the plugin. */
final class VScoreboardExpansion extends PlaceholderExpansion {
    private final VScoreboardPlugin plugin;

    VScoreboardExpansion(VScoreboardPlugin plugin) {
        this.plugin = plugin;
    }

    @Override @NotNull public String getIdentifier() {
        return "vscoreboard";
    }

    @Override @NotNull public String getAuthor() {
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override @NotNull public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() {
        return true;
    }

    @Override @Nullable
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // A null result from the plugin leaves the placeholder unreplaced in PlaceholderAPI.
        return plugin.placeholder(player, params);
    }
}
