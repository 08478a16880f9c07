// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.inventory;

import org.jetbrains.annotations.Nullable;

public interface Inventory {
    int getSize();

    @Nullable ItemStack getItem(int index);

    void setItem(int index, @Nullable ItemStack item);

    @Nullable InventoryHolder getHolder();
}
