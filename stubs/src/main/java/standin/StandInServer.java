// Stand-in for a Paper/Folia server: loads the plugin from its plugin.yml, hands it its data
// folder, logger, plugin manager, services, schedulers and players, and carries out the console
// lines of the README (join, as, wait, board, ...). It does the host's part and no more.
package standin;

import fr.mrmicky.fastboard.FastBoardBase;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInServer implements Server {
    private static final long TICK_MILLIS = 50L;
    private final File folder;
    private final Consumer<String> output;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object[]> services = new ConcurrentHashMap<>();
    private final StandInScheduler globalScheduler = new StandInScheduler(this);
    private final Scoreboard mainScoreboard = new Scoreboard() {};
    private final CommandSender console = new Console();
    private final Deque<long[]> recentTicks = new ArrayDeque<>();
    private final Handler logHandler = new LogPrinter();
    private final PluginManager pluginManager = new Plugins();
    private final ServicesManager servicesManager = new Services();
    private volatile long currentTick;
    private JavaPlugin plugin;
    private boolean stopped;

    private StandInServer(File folder, Consumer<String> output) {
        this.folder = folder;
        this.output = output;
    }

    /**
     * Starts a server in the run folder: the stand-in plugins that {@code without} does not name,
     * then the plugin whose plugin.yml is on the class path, enabled as a server does.
     */
    public static StandInServer start(File folder, Collection<String> without, Consumer<String> output) throws Exception {
        StandInServer server = new StandInServer(folder, output);
        Bukkit.setServer(server);
        // The plugin's classes run unshaded here, so bStats' relocation check is off; the bundled
        // update URL is sent through a proxy on loopback where nothing listens, so it fails at once.
        System.setProperty("bstats.relocatecheck", "false");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            Files.createDirectories(bStats.getParentFile().toPath());
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        if (!without.contains("PlaceholderAPI")) server.load(new PlaceholderApiStandIn(), new PluginDescriptionFile("PlaceholderAPI", "2.11-standin", PlaceholderApiStandIn.class.getName()));
        if (!without.contains("MiniPlaceholders")) server.load(new MiniPlaceholdersStandIn(), new PluginDescriptionFile("MiniPlaceholders", "3.2-standin", MiniPlaceholdersStandIn.class.getName()));
        PluginDescriptionFile description = server.findPluginYml();
        JavaPlugin main = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        server.plugin = main;
        server.load(main, description);
        if (!main.isEnabled()) server.log(Level.WARNING, "Plugin " + description.getName() + " is disabled: it disabled itself while enabling.");
        return server;
    }

    private PluginDescriptionFile findPluginYml() throws Exception {
        Enumeration<URL> found = StandInServer.class.getClassLoader().getResources("plugin.yml");
        if (!found.hasMoreElements()) throw new IllegalStateException("No plugin.yml on the class path");
        try (InputStream input = found.nextElement().openStream()) {
            return new PluginDescriptionFile(input);
        }
    }

    private void load(JavaPlugin loaded, PluginDescriptionFile description) {
        // An anonymous logger adds no plugin-name prefix, unlike Bukkit's PluginLogger, which puts
        // the plugin's name in brackets before each message it logs.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(logHandler);
        loaded.init(this, description, new File(folder, "plugins/" + description.getName()), logger);
        plugins.put(description.getName(), loaded);
        loaded.setEnabled(true);
    }

    /** The plugin loaded from plugin.yml. */
    public JavaPlugin plugin() { return plugin; }

    public boolean stopped() { return stopped; }

    long currentTick() { return currentTick; }

    synchronized void print(String line) { output.accept(line); }

    private void log(Level level, String message) { print("[" + level.getName() + "] " + message); }

    /** Carries out one console line; see the README for the list. */
    public void handle(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        String[] words = trimmed.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "stop" -> stop();
                case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
                case "perm" -> player(words[1]).grant(words[2]);
                case "as" -> dispatch(player(words[1]), rest(trimmed, 2));
                case "tab" -> tab(words[1], line.replaceFirst("^\\s*\\S+\\s+\\S+\\s", ""));
                case "wait" -> { for (long tick = Long.parseLong(words[1]); tick > 0; tick--) tick(); }
                case "board" -> board(player(words[1]));
                case "chat" -> chat(player(words[1]), rest(trimmed, 2));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3].toLowerCase(Locale.ROOT) : "left");
                case "world" -> changeWorld(player(words[1]), words[2]);
                case "respawn" -> callEvent(new PlayerRespawnEvent(player(words[1])));
                case "foreign" -> player(words[1]).setScoreboard(new Scoreboard() {});
                case "restore" -> player(words[1]).setScoreboard(mainScoreboard);
                case "set" -> set(player(words[1]), words[2].toLowerCase(Locale.ROOT), words[3]);
                case "papi" -> print("[papi] " + (pluginManager.isPluginEnabled("PlaceholderAPI")
                        ? PlaceholderAPI.setPlaceholders(player(words[1]), rest(trimmed, 2)) : "PlaceholderAPI is not installed"));
                case "quit" -> quit(player(words[1]));
                default -> dispatch(console, trimmed);
            }
        } catch (UnknownPlayer exception) {
            print("[console] Unknown player: " + exception.getMessage());
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            print("[console] Incomplete or wrong line: " + trimmed);
        }
    }

    private static String rest(String line, int skippedWords) {
        String[] parts = line.split("\\s+", skippedWords + 1);
        return parts.length > skippedWords ? parts[skippedWords] : "";
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new UnknownPlayer(name);
        return player;
    }

    private void join(String name, boolean op) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) { print("[console] " + name + " is already online"); return; }
        StandInPlayer player = new StandInPlayer(this, name, op, world("world"), mainScoreboard);
        players.put(name.toLowerCase(Locale.ROOT), player);
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        player.scheduler.retire();
    }

    private void changeWorld(StandInPlayer player, String name) {
        player.world = world(name);
        callEvent(new PlayerChangedWorldEvent(player));
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, key -> () -> key);
    }

    private void set(StandInPlayer player, String what, String value) {
        switch (what) {
            case "ping" -> player.ping = Integer.parseInt(value);
            case "health" -> player.health = Double.parseDouble(value);
            default -> print("[console] set takes ping or health");
        }
    }

    private void chat(StandInPlayer player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
        callEvent(event);
        if (!event.isCancelled()) print("[chat] <" + player.getName() + "> " + text);
    }

    private void click(StandInPlayer player, int slot, String kind) {
        Inventory inventory = player.openInventory;
        if (inventory == null) { print("[console] " + player.getName() + " has no inventory open"); return; }
        callEvent(new InventoryClickEvent(inventory, player, slot, kind.equals("right"), kind.equals("shift")));
    }

    private void board(StandInPlayer player) {
        String prefix = "[board " + player.getName() + "] ";
        FastBoardBase<?> board = FastBoardBase.shown(player.getUniqueId());
        if (board == null) { print(prefix + "no sidebar"); return; }
        print(prefix + "title: " + mini(board.getTitle()));
        for (int index = 0; index < board.size(); index++) {
            Object score = board.getScore(index).orElse(null);
            print(prefix + "line " + (index + 1) + ": " + mini(board.getLines().get(index)) + (score == null ? "" : " (score: " + mini(score) + ")"));
        }
    }

    private static String mini(Object component) {
        return component == null ? "" : MiniMessage.miniMessage().serialize((Component) component);
    }

    /** One tick: the global region scheduler, then each player's scheduler; 50 ms of real time. */
    private void tick() {
        long started = System.nanoTime();
        long tick = ++currentTick;
        globalScheduler.runDue(tick);
        for (StandInPlayer player : List.copyOf(players.values())) player.scheduler.runDue(tick);
        long worked = System.nanoTime() - started;
        long sleep = TICK_MILLIS - worked / 1_000_000L;
        if (sleep > 0) {
            try { Thread.sleep(sleep); } catch (InterruptedException exception) { Thread.currentThread().interrupt(); }
        }
        synchronized (recentTicks) {
            recentTicks.addLast(new long[] {System.nanoTime() - started, worked});
            if (recentTicks.size() > 100) recentTicks.removeFirst();
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        Map.Entry<JavaPlugin, Command> found = command(parts[0]);
        if (found == null) { sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.")); return; }
        if (!found.getKey().isEnabled()) {
            print("[console] Cannot execute command '" + parts[0] + "' in plugin " + found.getKey().getName() + " - plugin is disabled.");
            return;
        }
        // This stub does not test the permission that plugin.yml declares for the command, and it
        // ignores a false result from onCommand. Bukkit's PluginCommand tests that permission
        // first and sends the declared usage message when onCommand returns false.
        found.getKey().onCommand(sender, found.getValue(), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void tab(String who, String partial) {
        CommandSender sender = who.equalsIgnoreCase("console") ? console : player(who);
        String[] parts = partial.replaceFirst("^/", "").split(" ", -1);
        Map.Entry<JavaPlugin, Command> found = command(parts[0]);
        List<String> completions = found == null || parts.length < 2 || !found.getKey().isEnabled() ? null
                : found.getKey().onTabComplete(sender, found.getValue(), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[tab] " + (completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    /** The plugin that declares the command (by name or alias) in its plugin.yml, with the command. */
    private Map.Entry<JavaPlugin, Command> command(String label) {
        for (JavaPlugin candidate : plugins.values()) {
            for (Map.Entry<String, List<String>> declared : candidate.getDescription().getCommands().entrySet()) {
                if (declared.getKey().equalsIgnoreCase(label) || declared.getValue().stream().anyMatch(label::equalsIgnoreCase)) {
                    return Map.entry(candidate, new Command(declared.getKey()) {});
                }
            }
        }
        return null;
    }

    /** Disables the plugins in reverse order of loading. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int index = loaded.size() - 1; index >= 0; index--) pluginManager.disablePlugin(loaded.get(index));
        print("[INFO] Server stopped.");
    }

    private void callEvent(Event event) { pluginManager.callEvent(event); }

    @Override public String getName() { return "StandIn"; }

    @Override public String getVersion() { return "stand-in (MC: 1.21.10)"; }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Always 20 in this stub, while a server reads max-players from its configuration.
     */
    @Override public int getMaxPlayers() { return 20; }

    /**
     * Always false in this stub, while a server reads online-mode from its configuration, which
     * defaults to true.
     */
    @Override public boolean getOnlineMode() { return false; }

    @Override public PluginManager getPluginManager() { return pluginManager; }

    @Override public ServicesManager getServicesManager() { return servicesManager; }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(this, owner, size, title);
    }

    /** Ticks per second from the length of the recent ticks (20 before there are any), the same for all three averages. */
    @Override public double[] getTPS() {
        double tps;
        synchronized (recentTicks) {
            // Only the last 100 ticks are kept, so all three figures are one average over about
            // five seconds. Paper returns separate 1, 5 and 15 minute averages.
            tps = 1e9 / recentTicks.stream().mapToLong(tick -> tick[0]).average().orElse(TICK_MILLIS * 1e6);
        }
        return new double[] {tps, tps, tps};
    }

    /** Mean milliseconds the recent ticks spent on work. */
    @Override public double getAverageTickTime() {
        synchronized (recentTicks) {
            return recentTicks.stream().mapToLong(tick -> tick[1]).average().orElse(0.0) / 1e6;
        }
    }

    private final class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }

        @Override public boolean hasPermission(String permission) { return true; }

        @Override public void sendMessage(Component message) {
            print("[console] " + net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    private final class Plugins implements PluginManager {
        @Override public Plugin getPlugin(String name) { return plugins.get(name); }

        @Override public boolean isPluginEnabled(String name) {
            Plugin found = plugins.get(name);
            return found != null && found.isEnabled();
        }

        @Override public void disablePlugin(Plugin disabled) {
            if (!disabled.isEnabled()) return;
            ((JavaPlugin) disabled).setEnabled(false);
            servicesManager.unregisterAll(disabled);
            HandlerList.unregisterAll(disabled);
        }

        /**
         * Handlers run on the calling thread, and the event's async flag is never checked.
         * Bukkit's manager throws IllegalStateException for an asynchronous event fired from the
         * main thread, or a synchronous one from another thread.
         */
        @Override public void callEvent(Event event) { HandlerList.dispatch(event); }

        @Override public void registerEvents(Listener listener, Plugin owner) {
            // Bukkit throws IllegalPluginAccessException here with this message, not
            // IllegalStateException.
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
            HandlerList.register(listener, owner);
        }
    }

    private final class Services implements ServicesManager {
        @Override public <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) {
            // The priority is ignored and a later registration for the same service replaces the
            // earlier one. Bukkit's ServicesManager keeps every provider and loads the one with
            // the highest priority.
            services.put(service, new Object[] {provider, owner});
        }

        @Override public void unregisterAll(Plugin owner) {
            services.values().removeIf(entry -> entry[1] == owner);
        }

        @Override public <T> T load(Class<T> service) {
            Object[] entry = services.get(service);
            return entry == null ? null : service.cast(entry[0]);
        }
    }

    private final class LogPrinter extends Handler {
        @Override public void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            String message = record.getMessage();
            if (record.getParameters() != null) message = java.text.MessageFormat.format(message, record.getParameters());
            StringBuilder line = new StringBuilder("[" + record.getLevel().getName() + "] " + message);
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
            }
            print(line.toString());
        }

        @Override public void flush() {
        }

        @Override public void close() {
        }
    }

    private static final class UnknownPlayer extends RuntimeException {
        private UnknownPlayer(String name) {
            super(name);
        }
    }
}
