// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.inventory;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta(null, null);

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    /** Returns a copy, as Paper does; changes apply through setItemMeta. */
    public ItemMeta getItemMeta() { return new Meta(meta.name, meta.lore); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = new Meta(itemMeta.displayName(), itemMeta.lore());
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;

        private Meta(Component name, List<Component> lore) {
            this.name = name;
            this.lore = lore;
        }

        @Override public Component displayName() { return name; }

        @Override public void displayName(Component displayName) { this.name = displayName; }

        @Override public List<Component> lore() { return lore; }

        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    }
}
