// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

public interface ItemMeta {
    @Nullable Component displayName();

    void displayName(@Nullable Component displayName);

    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);
}
