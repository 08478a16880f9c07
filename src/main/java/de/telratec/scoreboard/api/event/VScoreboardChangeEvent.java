/*
 * Bukkit event carrying the player plus the previous and new board and page IDs, any of which
 * except the player may be null. Bukkit finds listeners through the static getHandlerList, which
 * returns the same shared HandlerList as getHandlers, so both methods must stay.
 */
package de.telratec.scoreboard.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Fired when a player's board changes. */
public final class VScoreboardChangeEvent extends Event {
    /**
     * One HandlerList shared by all instances of this event type, as Bukkit's event registration
     * expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String previousBoardId;
    private final String boardId;
    private final String pageId;

    public VScoreboardChangeEvent(Player player, @Nullable String previousBoardId,
            @Nullable String boardId, @Nullable String pageId) {
        this.player = player;
        this.previousBoardId = previousBoardId;
        this.boardId = boardId;
        this.pageId = pageId;
    }

    public Player getPlayer() {
        return player;
    }

    @Nullable public String getPreviousBoardId() {
        return previousBoardId;
    }

    @Nullable public String getBoardId() {
        return boardId;
    }

    @Nullable public String getPageId() {
        return pageId;
    }

    @Override @NotNull public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
