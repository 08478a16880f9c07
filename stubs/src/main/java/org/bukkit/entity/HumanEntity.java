// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.Nullable;

public interface HumanEntity extends LivingEntity {
    @Nullable InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
