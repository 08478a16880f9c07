package de.telratec.scoreboard.api;

import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;

/** Public API for plugins depending on vScoreboard. */
public interface VScoreboardApi {
    /** Shows a board to the player for the given duration. */
    boolean showBoard(Player player, String boardId, long durationTicks);

    /**
     * Removes the board currently shown to the player.
     */
    void clearBoard(Player player);

    void refresh(Player player);

    void setEnabled(Player player, boolean enabled);

    boolean isEnabled(Player player);

    /**
     * Empty when the player has no active board.
     */
    Optional<String> getActiveBoardId(Player player);

    Set<String> getBoardIds();
}
