// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
}
