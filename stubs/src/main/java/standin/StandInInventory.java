// Stand-in for a chest inventory created through Bukkit.createInventory: holder, size, title and
// items, printed when a player opens it.
package standin;

import java.util.List;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class StandInInventory implements Inventory {
    private final StandInServer server;
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(StandInServer server, InventoryHolder holder, int size, Component title) {
        this.server = server;
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override public int getSize() { return items.length; }

    @Override public ItemStack getItem(int index) { return items[index]; }

    /**
     * Stores the caller's ItemStack itself, so later changes to it show in the slot; Paper stores
     * a copy.
     */
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }

    @Override public InventoryHolder getHolder() { return holder; }

    /** Prints the title, then one line per filled slot: slot, item name, lore. */
    void print(String player) {
        server.print("[" + player + "] inventory: " + plain(title));
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) continue;
            ItemMeta meta = items[slot].getItemMeta();
            List<Component> lore = meta.lore() == null ? List.of() : meta.lore();
            server.print("[" + player + "]   " + slot + ": " + (meta.displayName() == null ? items[slot].getType().name() : plain(meta.displayName()))
                    + " | " + lore.stream().map(StandInInventory::plain).collect(Collectors.joining(" / ")));
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
