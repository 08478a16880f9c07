// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory inventory;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private final boolean rightClick;
    private final boolean shiftClick;
    private boolean cancelled;

    /**
     * Flags and inventory are given directly; Paper derives the click flags from a ClickType and
     * the inventory from the view.
     */
    public InventoryClickEvent(Inventory inventory, HumanEntity whoClicked, int rawSlot, boolean rightClick, boolean shiftClick) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
        this.shiftClick = shiftClick;
    }

    public Inventory getInventory() { return inventory; }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public int getRawSlot() { return rawSlot; }

    public boolean isRightClick() { return rightClick; }

    public boolean isShiftClick() { return shiftClick; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
