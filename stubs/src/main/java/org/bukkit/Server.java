// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jetbrains.annotations.Nullable;

public interface Server {
    String getName();

    String getVersion();

    Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayerExact(String name);

    int getMaxPlayers();

    boolean getOnlineMode();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title);

    double[] getTPS();

    double getAverageTickTime();
}
