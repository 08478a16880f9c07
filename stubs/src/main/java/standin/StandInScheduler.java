// Stand-in for the entity and global region schedulers of a Paper/Folia server: tasks run on the
// ticks that the stand-in console lets pass; a retired scheduler runs each pending task's retired
// callback and takes no more tasks.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

final class StandInScheduler implements EntityScheduler, GlobalRegionScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private boolean retired;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        return schedule(plugin, ignored -> run.run(), retired, delay, 0L) != null;
    }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long initialDelayTicks, long periodTicks) {
        if (periodTicks < 1L) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return schedule(plugin, task, retired, initialDelayTicks, periodTicks);
    }

    @Override public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, ignored -> run.run(), null, 1L, 0L);
    }

    private synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> action, Runnable retiredCallback,
            long delay, long period) {
        if (delay < 1L) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        if (retired) return null;
        Task task = new Task(plugin, action, retiredCallback, server.currentTick() + delay, period);
        tasks.add(task);
        return task;
    }

    /** Runs every task due at this tick; a repeating task is due again after its period. */
    void runDue(long tick) {
        List<Task> due;
        synchronized (this) {
            due = tasks.stream().filter(task -> task.dueTick <= tick).toList();
        }
        for (Task task : due) {
            if (!task.cancelled && task.plugin.isEnabled()) {
                task.running = true;
                try {
                    task.action.accept(task);
                } catch (RuntimeException | LinkageError exception) {
                    task.plugin.getLogger().log(Level.SEVERE, "A task of " + task.plugin.getName() + " threw an exception", exception);
                } finally {
                    task.running = false;
                }
            }
            synchronized (this) {
                if (task.period > 0L && !task.cancelled && task.plugin.isEnabled()) task.dueTick = tick + task.period;
                else tasks.remove(task);
            }
        }
    }

    void retire() {
        List<Task> pending;
        synchronized (this) {
            retired = true;
            pending = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Task task : pending) if (!task.cancelled && task.retired != null) task.retired.run();
    }

    private static final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> action;
        private final Runnable retired;
        private final long period;
        private volatile long dueTick;
        private volatile boolean cancelled;
        private volatile boolean running;

        private Task(Plugin plugin, Consumer<ScheduledTask> action, Runnable retired, long dueTick, long period) {
            this.plugin = plugin;
            this.action = action;
            this.retired = retired;
            this.dueTick = dueTick;
            this.period = period;
        }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            if (running) return period > 0L ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
            // A one-shot task that has already run was never marked cancelled, so cancelling it
            // afterwards gives CANCELLED_BY_CALLER in this stub, while Paper's scheduled tasks
            // report ALREADY_EXECUTED for it.
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
