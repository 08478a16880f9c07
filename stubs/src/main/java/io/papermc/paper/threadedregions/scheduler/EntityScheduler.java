// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public interface EntityScheduler {
    boolean execute(Plugin plugin, Runnable run, @Nullable Runnable retired, long delay);

    @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
            long initialDelayTicks, long periodTicks);
}
