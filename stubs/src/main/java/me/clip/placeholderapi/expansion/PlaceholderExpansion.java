// Stand-in for PlaceholderAPI's expansion base class: the members the plugin overrides or calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderExpansion {
    @NotNull public abstract String getIdentifier();

    @NotNull public abstract String getAuthor();

    @NotNull public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    @Nullable public String onPlaceholderRequest(Player player, @NotNull String params) {
        return null;
    }

    /**
     * Registers without first asking canRegister, unlike PlaceholderAPI, which checks it.
     */
    public boolean register() {
        return PlaceholderAPI.Registry.register(this);
    }

    public void unregister() {
        PlaceholderAPI.Registry.unregister(this);
    }
}
