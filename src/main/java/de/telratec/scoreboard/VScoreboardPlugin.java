/*
 * Runs a per-player scoreboard on Paper or Folia. On enable it migrates and validates the YAML
 * files, loads player preferences, and registers the API service and listeners. It then gives each
 * online or joining player a fixed-rate task on that player's own scheduler. Each tick picks a
 * board (preview, then explicit selection, then the first board whose display condition holds),
 * picks a page, renders title and lines through per-player caches, and pushes them through a
 * FastBoard when the result differs. Per-player data lives in concurrent maps keyed by UUID and is
 * dropped together by removePlayer, while settings is swapped as a whole on reload.
 */
package de.telratec.scoreboard;

import de.telratec.scoreboard.api.VScoreboardApi;
import de.telratec.scoreboard.api.event.VScoreboardChangeEvent;
import org.bstats.bukkit.Metrics;
import fr.mrmicky.fastboard.adventure.FastBoard;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Paper/Folia scoreboard plugin with per-player scheduled update tasks.
 */
public final class VScoreboardPlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Identifier handed to the bStats Metrics constructor during onEnable.
     */
    private static final int BSTATS_PLUGIN_ID = 31567;
    /** 30 seconds at 20 TPS = 600 ticks. */
    private static final long PREVIEW_DURATION_TICKS = 600L;
    /** 30-second backoff after a rendering error. */
    private static final long BOARD_RETRY_DELAY_MILLIS = 30_000L;

    // ── Per-player state ──
    private final Map<UUID, FastBoard> boards = new ConcurrentHashMap<>();
    /**
     * Per-viewer selection, timing and cache state. Several paths create it on demand with
     * computeIfAbsent; it is removed only on quit or task retirement, or cleared on disable.
     */
    private final Map<UUID, ViewerState> states = new ConcurrentHashMap<>();
    /**
     * The repeating update task per player. startPlayerTask cancels and replaces any existing
     * entry, so this map never tracks two tasks for one player.
     */
    private final Map<UUID, ScheduledTask> playerTasks = new ConcurrentHashMap<>();
    /**
     * Wall-clock time before which updatePlayerNow skips a player after a FastBoard failure. It is
     * cleared by the next successful push or by deleteBoard.
     */
    private final Map<UUID, Long> boardRetryAfterMillis = new ConcurrentHashMap<>();
    /**
     * Scoreboard the player had when their task first started. putIfAbsent keeps that first one
     * across task restarts, and takeover detection compares the live scoreboard to it by
     * reference.
     */
    private final Map<UUID, Scoreboard> originalScoreboards = new ConcurrentHashMap<>();

    // ── Services ──
    private final ConditionEngine conditions = new ConditionEngine();
    private final TextRenderer textRenderer = new TextRenderer();
    /**
     * Receives the same ConditionEngine instance that is used at runtime for display, page and
     * line conditions.
     */
    private final ScoreboardConfigLoader configLoader = new ScoreboardConfigLoader(conditions);
    private final ConfigMigrator configMigrator = new ConfigMigrator();

    // ── Metrics ──
    private final LongAdder updateCalls = new LongAdder();
    /**
     * Sum of elapsed nanoseconds across updatePlayer calls; commandTimings divides it by
     * updateCalls to get the average.
     */
    private final LongAdder updateNanos = new LongAdder();
    /**
     * Counts successful FastBoard pushes rather than ticks; a skipped unchanged render does not
     * increment it.
     */
    private final LongAdder packetUpdates = new LongAdder();
    /**
     * Counts ticks that returned early because nextUpdateAtMillis was still in the future.
     */
    private final LongAdder scheduledSkips = new LongAdder();
    /**
     * Largest single update duration, raised with accumulateAndGet(max) so concurrent region
     * threads can only increase it.
     */
    private final AtomicLong maximumUpdateNanos = new AtomicLong();
    /**
     * Start of the timing window. It is reset together with the counters and used for the seconds
     * figure in commandTimings.
     */
    private volatile long metricsStartedAtMillis = System.currentTimeMillis();

    /**
     * Replaced as a whole object on reload. It is volatile so update tasks running on region
     * threads see the instance published by reloadFromDisk.
     */
    private volatile PluginSettings settings;
    /**
     * Per-UUID enabled flags and board selections, loaded from toggles.yml during onEnable.
     */
    private PreferenceStore preferences;
    /**
     * Recreated by startUpdateChecker on enable and after each successful reload; the previous
     * instance is shut down first.
     */
    private ModrinthUpdateChecker updateChecker;
    private VScoreboardApi api;
    /**
     * Null when PlaceholderAPI is inactive or its registration threw; onDisable checks for null
     * before unregistering.
     */
    private VScoreboardExpansion expansion;
    /**
     * Null if onEnable returned before creating it, which onDisable tolerates.
     */
    private ScoreboardEditor editor;

    @Override
    public void onEnable() {
        // Default files are written only when absent, so existing user edits are kept.
        saveDefaultConfig();
        saveResourceIfMissing("scoreboards.yml");
        saveResourceIfMissing("animations.yml");
        saveResourceIfMissing("messages.yml");

        // Migration runs before any load, so the loader never reads an old-format file. A failed
        // migration disables the plugin instead of continuing with partial data.
        ConfigMigrator.MigrationResult migration = configMigrator.migrateIfRequired(getDataFolder(), bundledDefaults());
        if (!migration.successful()) {
            getLogger().severe("Automatic config migration failed: " + migration.error());
            if (migration.backup() != null) {
                getLogger().severe("Your original config is safe at " + migration.backup().getAbsolutePath());
            }
            getLogger().severe("VScoreboard was disabled to prevent loading a partial migration.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        if (migration.migrated()) {
            getLogger().info("Config migrated to version 4 without dropping custom values. Original backup: "
                    + migration.backup().getName());
        }
        // A null sender means the outcome is only logged, since there is no command sender at
        // startup.
        refreshLegacyDefaultAnimation(null);

        // Warnings are logged even when the config turns out to be invalid, and they appear before
        // the errors.
        ConfigLoadResult result = loadDiskConfig();
        reportWarnings(result.warnings());
        if (!result.valid()) {
            result.errors().forEach(error -> getLogger().severe("Config: " + error));
            getLogger().severe("VScoreboard was disabled because its configuration is invalid.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // settings must be assigned before anything below reads it, including
        // configureSpriteSupport, the join handler and the interval used by startPlayerTask.
        this.settings = result.settings();
        configureSpriteSupport();

        // Preferences are loaded before any task starts because updatePlayerNow reads the enabled
        // flag on the first tick.
        this.preferences = new PreferenceStore(getDataFolder(), getLogger());
        this.preferences.load(new File(getDataFolder(), "toggles.yml"));

        this.api = new ApiImplementation();
        // Other plugins can look the API up through the services manager; onDisable unregisters it
        // with unregisterAll.
        getServer().getServicesManager().register(VScoreboardApi.class, api, this, ServicePriority.Normal);
        // The expansion is created only when PlaceholderSupport reports it can be. Any runtime or
        // linkage error during registration leaves expansion null and keeps built-in placeholders
        // working.
        if (PlaceholderSupport.initialize(this)) {
            try {
                this.expansion = new VScoreboardExpansion(this);
                this.expansion.register();
                getLogger().info("PlaceholderAPI integration is active.");
            } catch (RuntimeException | LinkageError exception) {
                this.expansion = null;
                PlaceholderSupport.disable("PlaceholderAPI integration could not be initialized. VScoreboard will continue with built-in placeholders only.", exception);
            }
        } else {
            getLogger().warning("PlaceholderAPI is not active. VScoreboard will continue with built-in placeholders; external placeholders will remain unchanged.");
        }
        MiniPlaceholderSupport.initialize(this);
        // Registers onJoin, onQuit, onWorldChange and onRespawn on this instance.
        getServer().getPluginManager().registerEvents(this, this);

        this.editor = new ScoreboardEditor(this);
        // The editor is its own listener, so it is registered separately; onDisable removes it
        // along with every other handler of this plugin.
        getServer().getPluginManager().registerEvents(this.editor, this);

        new Metrics(this, BSTATS_PLUGIN_ID);

        // Start per-player tasks for everyone who is already online.
        for (Player player : Bukkit.getOnlinePlayers()) {
            startPlayerTask(player);
        }
        // Started last, so its callback, which reads settings and online players, can only fire
        // after setup has finished.
        startUpdateChecker();

        getLogger().info("VScoreboard " + getPluginMeta().getVersion() + " enabled with "
                + settings.boards().size() + " board(s). Paper/Folia scheduler support is active.");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled before boards are deleted, so no further scheduled tick recreates a
        // board afterwards.
        playerTasks.values().forEach(ScheduledTask::cancel);
        playerTasks.clear();

        // Each board goes through deleteQuietly, so one failing removal does not interrupt the
        // rest of the shutdown.
        boards.values().forEach(this::deleteQuietly);
        boards.clear();
        boardRetryAfterMillis.clear();
        originalScoreboards.clear();
        if (this.editor != null) {
            this.editor.close();
        }
        states.clear();

        if (this.updateChecker != null) {
            this.updateChecker.shutdown();
        }
        // Null when onEnable stopped before the preferences were created.
        if (this.preferences != null) {
            this.preferences.close();
        }
        if (this.expansion != null) {
            try { this.expansion.unregister(); }
            catch (RuntimeException | LinkageError exception) {
                getLogger().log(Level.FINE, "PlaceholderAPI expansion cleanup failed.", exception);
            }
        }
        // Removes the API service and every listener this plugin registered, including the
        // editor's.
        getServer().getServicesManager().unregisterAll(this);
        HandlerList.unregisterAll((Plugin) this);
    }

    /**
     * Null until onEnable reaches service registration, and also when enabling stopped early.
     */
    public VScoreboardApi getApi() { return this.api; }

    /**
     * Answers this plugin's placeholder parameters, matched case-insensitively: enabled, active or
     * board, page, and selected. Any other parameter yields null and a null player yields an empty
     * string. Active board and page report none when no state exists or nothing is shown; for
     * example, PAGE with active page main returns main.
     */
    String placeholder(Player player, String parameter) {
        if (player == null) return "";
        ViewerState state = states.get(player.getUniqueId());
        return switch (parameter.toLowerCase(Locale.ROOT)) {
            case "enabled" -> Boolean.toString(preferences.enabled(player.getUniqueId()));
            case "active", "board" -> state == null || state.activeBoardId == null ? "none" : state.activeBoardId;
            case "page" -> state == null || state.activePageId == null ? "none" : state.activePageId;
            case "selected" -> preferences.selectedBoard(player.getUniqueId());
            default -> null;
        };
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Start updates on the player's own scheduler.
        startPlayerTask(player);
        if (settings.update().notifyPlayers()
                && player.hasPermission("vortex.scoreboard.update")
                && updateChecker != null
                && updateChecker.updateAvailable()) {
            sendUpdateMessage(player, updateChecker.latestVersion());
        }
    }

    /**
     * Cancels the task and deletes the board and every per-player map entry for the leaving
     * player.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { removePlayer(event.getPlayer().getUniqueId()); }

    /**
     * World change and respawn both call refresh, which invalidates the viewer's state; the new
     * world may be in disabledWorlds or change condition results.
     */
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { refresh(event.getPlayer()); }
    @EventHandler public void onRespawn(PlayerRespawnEvent event) { refresh(event.getPlayer()); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("scoreboardtoggle")) {
            if (sender instanceof Player player) { toggle(player); return true; }
            send(sender, message("player-only"));
            return true;
        }
        if (command.getName().equalsIgnoreCase("scoreboardreload")) {
            if (!sender.hasPermission("vortex.scoreboard.reload")) {
                send(sender, message("no-permission"));
                return true;
            }
            reloadFromDisk(sender);
            return true;
        }
        return handleMainCommand(sender, args);
    }

    /**
     * Always returns true, so Bukkit never prints the usage text; no arguments or an unknown
     * subcommand shows help. Permissions are checked per subcommand through require. list and
     * select have no check at this level, and toggle checks only when a target name is given.
     */
    private boolean handleMainCommand(CommandSender sender, String[] args) {
        if (args.length == 0) { sendHelp(sender); return true; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "toggle" -> { commandToggle(sender, args); }
            case "select" -> { commandSelect(sender, args); }
            case "reload" -> { if (!require(sender, "vortex.scoreboard.reload")) return true; reloadFromDisk(sender); }
            case "validate" -> { if (!require(sender, "vortex.scoreboard.admin")) return true; validateConfig(sender); }
            case "preview" -> { if (!require(sender, "vortex.scoreboard.admin")) return true; commandPreview(sender, args); }
            case "debug" -> { if (!require(sender, "vortex.scoreboard.admin")) return true; commandDebug(sender, args); }
            case "timings" -> { if (!require(sender, "vortex.scoreboard.admin")) return true; commandTimings(sender, args); }
            // Needs the editor permission, a player sender and the editor enabled in settings. The
            // optional second argument is passed to open; tab completion offers board ids for it.
            case "editor" -> { if (!require(sender, "vortex.scoreboard.editor")) return true;
                if (sender instanceof Player player) {
                    if (!settings.editor().enabled()) { send(sender, message("editor-disabled")); }
                    else { editor.open(player, args.length >= 2 ? args[1] : null); }
                } else { send(sender, message("player-only")); }
            }
            case "list" -> commandList(sender);
            case "update" -> { if (!require(sender, "vortex.scoreboard.update")) return true; commandUpdate(sender); }
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * With a name argument, the admin permission is required and the named online player is
     * toggled; without one, the sender toggles themselves. For another target the confirmation is
     * sent to the sender at once, while the toggle and its message run later on the target's
     * scheduler.
     */
    private void commandToggle(CommandSender sender, String[] args) {
        Player target;
        if (args.length >= 2) {
            if (!require(sender, "vortex.scoreboard.admin")) return;
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) { send(sender, "<red>Player not found: <white>" + args[1]); return; }
        } else if (sender instanceof Player player) {
            target = player;
        } else { send(sender, message("player-only")); return; }
        // Another player's state is changed on that player's own scheduler.
        if (target == sender) toggle(target); else runForPlayer(target, () -> toggle(target));
        if (target != sender) send(sender, "<green>Toggled the scoreboard for <white>" + target.getName() + "</white>.");
    }

    /**
     * The id is lowercased before the board lookup. auto stores the automatic choice, so
     * resolveBoard falls back to condition-based resolution. A board id is stored only if it
     * exists and canSelect allows it, and refresh makes the change visible on the next tick.
     */
    private void commandSelect(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { send(sender, message("player-only")); return; }
        if (args.length < 2) { send(sender, "<yellow>Usage: <white>/vscoreboard select <auto|board>"); return; }
        String id = args[1].toLowerCase(Locale.ROOT);
        if (id.equals("auto")) {
            preferences.setSelectedBoard(player.getUniqueId(), player.getName(), "auto");
            refresh(player);
            send(player, message("selection-auto"));
            return;
        }
        BoardDefinition board = settings.boards().get(id);
        if (board == null) { send(player, message("unknown-board").replace("{board}", id)); return; }
        if (!canSelect(player, board)) { send(player, message("no-permission")); return; }
        preferences.setSelectedBoard(player.getUniqueId(), player.getName(), id);
        refresh(player);
        send(player, message("selection-set").replace("{board}", id));
    }

    /**
     * Player senders use preview board [page] [player] and default to themselves. Console must
     * name a player, taken from the last argument, and gets a page only when four arguments are
     * given. For example, preview lobby somePlayer targets somePlayer with no page, while preview
     * lobby intro somePlayer also selects page intro.
     */
    private void commandPreview(CommandSender sender, String[] args) {
        Player target;
        String boardId;
        String pageId = null;
        if (sender instanceof Player player) {
            if (args.length < 2) { send(sender, "<yellow>Usage: <white>/vscoreboard preview <board> [page] [player]"); return; }
            target = player;
            boardId = args[1].toLowerCase(Locale.ROOT);
            if (args.length >= 3) pageId = args[2].toLowerCase(Locale.ROOT);
            // A fourth argument naming no online player leaves target null, which is reported
            // below.
            if (args.length >= 4) target = Bukkit.getPlayerExact(args[3]);
        } else {
            if (args.length < 3) { send(sender, "<yellow>Console usage: <white>/vscoreboard preview <board> [page] <player>"); return; }
            boardId = args[1].toLowerCase(Locale.ROOT);
            target = Bukkit.getPlayerExact(args[args.length - 1]);
            if (args.length >= 4) pageId = args[2].toLowerCase(Locale.ROOT);
        }
        if (target == null) { send(sender, "<red>Player not found."); return; }
        BoardDefinition board = settings.boards().get(boardId);
        if (board == null) { send(sender, message("unknown-board").replace("{board}", boardId)); return; }
        // A page id is checked against the board before scheduling, so a typo is reported instead
        // of silently showing the normal page rotation.
        if (pageId != null && !hasPage(board, pageId)) {
            send(sender, "<red>Unknown page <white>" + pageId + "</white> in <white>" + boardId + "</white>.");
            return;
        }
        // The preview is applied on the target's scheduler, so the success message below is sent
        // before the preview takes effect.
        showTemporary(target, boardId, pageId, PREVIEW_DURATION_TICKS);
        send(sender, "<green>Started preview <white>" + boardId + (pageId == null ? "" : "/" + pageId)
                + "</white> for <white>" + target.getName() + "</white> (30 seconds).");
    }

    /**
     * Lists every configured board with whether players may select it and how many pages it has;
     * no permission is checked.
     */
    private void commandList(CommandSender sender) {
        send(sender, "<gradient:#6ee7ff:#8b5cf6><bold>VScoreboard Boards</bold></gradient>");
        for (BoardDefinition board : settings.boards().values()) {
            String selectable = board.selectable() ? "<green>selectable" : "<gray>automatic";
            send(sender, "<dark_gray>• <white>" + board.id() + " <dark_gray>— " + selectable
                    + " <dark_gray>— <gray>" + board.pages().size() + " page(s)");
        }
    }

    /**
     * Evaluates every board's display condition fresh for the target, bypassing the resolution
     * cache, and includes boards whose condition is literally true. Each result is printed with
     * the engine's trace, and the trace text is escaped so it cannot be parsed as MiniMessage
     * tags.
     */
    private void commandDebug(CommandSender sender, String[] args) {
        // Without a name the sender is the target; console without a name gets null and the
        // not-found message.
        Player target = args.length >= 2 ? Bukkit.getPlayerExact(args[1]) : sender instanceof Player player ? player : null;
        if (target == null) { send(sender, "<red>Player not found. Use <white>/vscoreboard debug <player></white>."); return; }
        send(sender, "<gradient:#6ee7ff:#8b5cf6><bold>Debug: " + target.getName() + "</bold></gradient>");
        send(sender, "<gray>Enabled: <white>" + preferences.enabled(target.getUniqueId())
                + " <dark_gray>| <gray>Selection: <white>" + preferences.selectedBoard(target.getUniqueId())
                + " <dark_gray>| <gray>World: <white>" + target.getWorld().getName());
        ViewerState state = states.get(target.getUniqueId());
        send(sender, "<gray>Active: <white>" + (state == null || state.activeBoardId == null ? "no board" : state.activeBoardId + "/" + state.activePageId));
        send(sender, "<gray>Takeover: <white>" + (state != null && state.takeoverPaused ? "paused" : "clear")
                + " <dark_gray>| <gray>MiniPlaceholders: <white>" + (MiniPlaceholderSupport.active() ? "active" : "not installed"));
        for (BoardDefinition board : settings.boards().values()) {
            String expression = textRenderer.render(board.displayCondition(), target, settings, board.id(), "debug");
            ConditionEngine.Result result = conditions.evaluate(expression, target);
            send(sender, "<dark_gray>• <white>" + board.id() + " <dark_gray>→ "
                    + (result.valid() ? (result.value() ? "<green>true" : "<red>false") : "<red>ERROR: " + result.error()));
            for (String trace : result.trace()) send(sender, "  <dark_gray>↳ <gray>" + escapeMiniMessage(trace));
        }
    }

    /**
     * The checking message is sent immediately. The result callback is routed through
     * runForSender, so its messages run on the player's scheduler, or on the global region
     * scheduler for console.
     */
    private void commandUpdate(CommandSender sender) {
        send(sender, "<gray>Checking Modrinth for updates …");
        updateChecker.checkNow(settings.update(), result -> runForSender(sender, () -> {
            if (result.error() != null) {
                send(sender, "<red>Update check failed: <white>"
                        + escapeMiniMessage(result.error()));
            } else if (result.updateAvailable()) {
                sendUpdateMessage(sender, result.latest());
            } else {
                send(sender, "<green>You are running the latest version <white>"
                        + result.current() + "</white>. <gray>Modrinth: <white>" + result.latest());
            }
        }));
    }

    /**
     * reset zeroes every counter and restarts the window. Otherwise it reports the mean update
     * cost in microseconds, the peak in milliseconds, and the totals since the window began.
     */
    private void commandTimings(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("reset")) {
            updateCalls.reset();
            updateNanos.reset();
            packetUpdates.reset();
            scheduledSkips.reset();
            maximumUpdateNanos.set(0L);
            metricsStartedAtMillis = System.currentTimeMillis();
            send(sender, "<green>VScoreboard timing counters were reset.");
            return;
        }
        long calls = updateCalls.sum();
        // Example: 4 calls totalling 2,000,000 ns give 2,000,000 / 1000 / 4 = 500.00 µs. With zero
        // calls it prints 0.00 instead of dividing by zero.
        double averageMicros = calls == 0L ? 0.0D : updateNanos.sum() / 1_000.0D / calls;
        double maximumMillis = maximumUpdateNanos.get() / 1_000_000.0D;
        // Clamped to at least one second, so a window reset moments ago never shows 0s.
        long seconds = Math.max(1L, (System.currentTimeMillis() - metricsStartedAtMillis) / 1000L);
        send(sender, "<gradient:#6ee7ff:#8b5cf6><bold>VScoreboard Performance</bold></gradient>");
        send(sender, "<gray>Average task: <white>" + String.format(Locale.US, "%.2f µs", averageMicros)
                + " <dark_gray>| <gray>Maximum: <white>"
                + String.format(Locale.US, "%.3f ms", maximumMillis));
        send(sender, "<gray>Task calls: <white>" + calls + " <dark_gray>| <gray>Smart skips: <white>" + scheduledSkips.sum()
                + " <dark_gray>| <gray>Packet updates: <white>" + packetUpdates.sum());
        send(sender, "<gray>Active boards: <white>" + boards.size()
                + " <dark_gray>| <gray>Window: <white>" + seconds + "s <dark_gray>| <gray>Reset: <white>/vsb timings reset");
    }

    /**
     * Admin and update lines are shown only to senders who hold those permissions.
     */
    private void sendHelp(CommandSender sender) {
        send(sender, "<gradient:#6ee7ff:#8b5cf6><bold>VScoreboard " + getPluginMeta().getVersion() + "</bold></gradient>");
        send(sender, "<gray>/vscoreboard toggle <dark_gray>— <white>Show or hide the board");
        send(sender, "<gray>/vscoreboard select <auto|board> <dark_gray>— <white>Select a design");
        send(sender, "<gray>/vscoreboard list <dark_gray>— <white>List available boards");
        if (sender.hasPermission("vortex.scoreboard.admin")) {
            send(sender, "<gray>/vscoreboard editor|preview|debug|timings|validate|reload");
        }
        if (sender.hasPermission("vortex.scoreboard.update")) {
            send(sender, "<gray>/vscoreboard update <dark_gray>— <white>Check Modrinth");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("vscoreboard")) return Collections.emptyList();
        if (args.length == 1) {
            List<String> values = new ArrayList<>(List.of("toggle", "select", "list"));
            if (sender.hasPermission("vortex.scoreboard.admin")) values.addAll(List.of("editor", "preview", "debug", "timings", "validate", "reload"));
            if (sender.hasPermission("vortex.scoreboard.update")) values.add("update");
            return filter(values, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && sub.equals("select")) {
            List<String> boards = new ArrayList<>(List.of("auto"));
            // Console gets only auto because selection needs a player; players see only the boards
            // canSelect allows.
            if (sender instanceof Player player) settings.boards().values().stream().filter(candidate -> canSelect(player, candidate)).map(BoardDefinition::id).forEach(boards::add);
            return filter(boards, args[1]);
        }
        if (args.length == 2 && sub.equals("preview")) return filter(settings.boards().keySet(), args[1]);
        if (args.length == 2 && sub.equals("editor")) return filter(settings.boards().keySet(), args[1]);
        if (args.length == 2 && sub.equals("timings")) return filter(List.of("reset"), args[1]);
        if (args.length == 3 && sub.equals("preview")) {
            BoardDefinition board = settings.boards().get(args[1].toLowerCase(Locale.ROOT));
            // Page ids come from the board named in the second argument; an unknown board yields
            // no suggestions.
            return board == null ? Collections.emptyList() : filter(board.pages().stream().map(PageDefinition::id).toList(), args[2]);
        }
        if ((args.length == 2 && (sub.equals("toggle") || sub.equals("debug"))) || (args.length == 4 && sub.equals("preview"))) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    // ── Rendering ──

    private void startPlayerTask(Player player) {
        // Restarts a player's updates: the previous task is cancelled, the state is invalidated,
        // and the first scoreboard seen is remembered for takeover detection. The new task runs
        // updatePlayer one tick after scheduling and then every interval ticks. The interval is
        // clamped to at least one tick, so a configured 0 becomes 1.
        UUID uuid = player.getUniqueId();
        // Cancelled before the replacement is scheduled, so a reload that changes the interval
        // does not leave two tasks updating one board.
        ScheduledTask previous = playerTasks.remove(uuid);
        if (previous != null) previous.cancel();
        states.computeIfAbsent(uuid, ignored -> new ViewerState()).invalidate();
        // putIfAbsent keeps the scoreboard captured at the first start; a later restart on reload
        // does not overwrite it.
        originalScoreboards.putIfAbsent(uuid, player.getScoreboard());
        // Use the player-owned Folia scheduler. This also works on normal Paper.
        ScheduledTask task = player.getScheduler().runAtFixedRate(
                this,
                ignored -> updatePlayer(player),
                // If the scheduler retires the task, clean up the player's state.
                () -> removePlayer(uuid),
                1L,
                Math.max(1L, settings.schedulerIntervalTicks())
        );
        // removePlayer and the next restart cancel whatever task is stored here.
        playerTasks.put(uuid, task);
    }

    /**
     * Tears down everything held for a UUID. Each step tolerates a missing entry, so a second
     * call, for example from the retired callback after quit, finds nothing left to remove.
     */
    private void removePlayer(UUID uuid) {
        ScheduledTask task = playerTasks.remove(uuid);
        if (task != null) task.cancel();
        FastBoard board = boards.remove(uuid);
        if (board != null) deleteQuietly(board);
        boardRetryAfterMillis.remove(uuid);
        originalScoreboards.remove(uuid);
        states.remove(uuid);
    }

    private void updatePlayer(Player player) {
        // The timing wraps updatePlayerNow in finally, so early returns and thrown exceptions
        // still count toward the average and the maximum.
        long started = System.nanoTime();
        try {
            updatePlayerNow(player);
        } finally {
            long elapsed = System.nanoTime() - started;
            updateCalls.increment();
            updateNanos.add(elapsed);
            maximumUpdateNanos.accumulateAndGet(elapsed, Math::max);
        }
    }

    private void updatePlayerNow(Player player) {
        // Handles one tick for one viewer through ordered gates. Offline, disabled or in a
        // disabled world deletes the board, a foreign scoreboard pauses rendering, and a pending
        // retry or a future nextUpdateAtMillis skips the tick. Otherwise it resolves board and
        // page, renders through the caches, pushes to FastBoard on change, fires a change event,
        // and computes when the next real update is due.
        UUID uuid = player.getUniqueId();
        // World names are lowercased before the lookup, so disabledWorlds is matched in lower
        // case.
        if (!player.isOnline() || !preferences.enabled(uuid)
                || settings.disabledWorlds().contains(player.getWorld().getName().toLowerCase(Locale.ROOT))) {
            deleteBoard(player, null, null);
            return;
        }
        long now = System.currentTimeMillis();
        ViewerState state = states.computeIfAbsent(uuid, ignored -> new ViewerState());
        // While the live scoreboard is not the captured one, our board is removed and rendering
        // stops. Ticks convert at 50 ms each; for example, resumeDelayTicks 40 resumes 2,000 ms
        // after the last tick that still saw the foreign board.
        if (settings.takeover().enabled()) {
            Scoreboard original = originalScoreboards.get(uuid);
            if (original != null && player.getScoreboard() != original) {
                // Deleted only on the first paused tick; later paused ticks just extend the wait.
                if (!state.takeoverPaused) deleteBoard(player, null, null);
                state.takeoverPaused = true;
                // The resume time moves forward on every tick the foreign scoreboard remains, so
                // the delay counts from when it disappears.
                state.takeoverResumeAtMillis = now + settings.takeover().resumeDelayTicks() * 50L;
                return;
            }
            if (state.takeoverPaused) {
                if (now < state.takeoverResumeAtMillis) return;
                state.takeoverPaused = false;
                // Invalidated on resume, so the board is rebuilt after the pause.
                state.invalidate();
            }
        }

        Long retryAfter = boardRetryAfterMillis.get(uuid);
        // The failure backoff is checked before the skip counter, so ticks waiting out
        // BOARD_RETRY_DELAY_MILLIS are not counted as smart skips.
        if (retryAfter != null && now < retryAfter) return;
        // The task fires every scheduler interval, but real work happens only when a text,
        // condition, page or preview deadline is due.
        if (state.nextUpdateAtMillis > now) {
            scheduledSkips.increment();
            return;
        }

        BoardDefinition boardDefinition = resolveBoard(player, state);
        if (boardDefinition == null) {
            // No board matched, so wait one condition refresh period before trying again; for
            // example, 20 ticks gives 1,000 ms.
            state.nextUpdateAtMillis = now + settings.conditionRefreshTicks() * 50L;
            deleteBoard(player, null, null);
            return;
        }
        PageDefinition page = resolvePage(player, state, boardDefinition);
        if (page == null) {
            state.nextUpdateAtMillis = now + settings.conditionRefreshTicks() * 50L;
            // The board id is kept with a null page, so the change event still names the board
            // when none of its pages qualify.
            deleteBoard(player, boardDefinition.id(), null);
            return;
        }

        String previousBoard = state.activeBoardId;
        String previousPage = state.activePageId;
        // Switching board or page clears lastRendered and both caches, so nothing from the
        // previous layout is reused and the next push is forced.
        boolean changed = !boardDefinition.id().equals(previousBoard) || !page.id().equals(previousPage);
        if (changed) {
            state.activeBoardId = boardDefinition.id();
            state.activePageId = page.id();
            state.lastRendered = null;
            state.textCache.clear(); state.componentCache.clear();
        }

        // The shortest refresh among the condition period, the title, visible lines and scores
        // decides when the next tick does work.
        long nextRefreshTicks = settings.conditionRefreshTicks();
        long titleRefreshTicks = textRenderer.effectiveRefreshTicks(boardDefinition.title().text(),
                boardDefinition.title().refreshTicks(), settings);
        nextRefreshTicks = Math.min(nextRefreshTicks, titleRefreshTicks);
        String titleText = cachedText(
                state,
                "title",
                boardDefinition.title().text(),
                titleRefreshTicks,
                player,
                boardDefinition.id(),
                page.id(),
                now
        );
        Component title = cachedComponent(state, "title", titleText, titleRefreshTicks, player, now);
        List<Component> lines = new ArrayList<>();
        List<Component> scores = new ArrayList<>();
        for (LineDefinition line : page.lines()) {
            // Keys include board, page and line id, so the same line id on different pages gets
            // separate cache entries.
            String conditionKey = "line-condition:" + boardDefinition.id() + ":" + page.id() + ":" + line.id();
            // Lines whose condition is false are left out entirely, so later lines move up and
            // SHOWN numbering counts only visible lines.
            if (!condition(state, conditionKey, line.condition(), player, now)) continue;
            String cacheKey = "line:" + boardDefinition.id() + ":" + page.id() + ":" + line.id();
            long lineRefreshTicks = textRenderer.effectiveRefreshTicks(line.text(), line.refreshTicks(), settings);
            nextRefreshTicks = Math.min(nextRefreshTicks, lineRefreshTicks);
            String rendered = cachedText(
                    state,
                    cacheKey,
                    line.text(),
                    lineRefreshTicks,
                    player,
                    boardDefinition.id(),
                    page.id(),
                    now
            );
            lines.add(cachedComponent(state, cacheKey, rendered, lineRefreshTicks, player, now));
            // scores stays index-aligned with lines. A null entry marks a line without a custom
            // score, either because numbers are hidden or because none is configured.
            if (boardDefinition.scoreNumbers() == ScoreNumberMode.HIDDEN) {
                scores.add(null);
            } else if (line.score() == null) {
                scores.add(null);
            } else {
                long scoreRefreshTicks = textRenderer.effectiveRefreshTicks(line.score(), line.refreshTicks(), settings);
                nextRefreshTicks = Math.min(nextRefreshTicks, scoreRefreshTicks);
                String score = cachedText(
                        state,
                        cacheKey + ":score",
                        line.score(),
                        scoreRefreshTicks,
                        player,
                        boardDefinition.id(),
                        page.id(),
                        now
                );
                scores.add(cachedComponent(state, cacheKey + ":score", score, scoreRefreshTicks, player, now));
            }
        }
        // In SHOWN mode, missing scores are filled with descending numbers: with three lines they
        // read 3, 2, 1 from top to bottom, while custom scores keep their own text.
        if (boardDefinition.scoreNumbers() == ScoreNumberMode.SHOWN) {
            for (int index = 0; index < scores.size(); index++) {
                if (scores.get(index) == null) scores.set(index, Component.text(scores.size() - index));
            }
        }

        // Unmodifiable copies snapshot this render, so the comparison with lastRendered uses
        // content captured now.
        ViewerState.RenderedBoard rendered = new ViewerState.RenderedBoard(title, List.copyOf(lines), Collections.unmodifiableList(new ArrayList<>(scores)));
        // With updateOnlyWhenChanged, an identical render sends nothing; otherwise every due tick
        // pushes the board.
        if (!settings.updateOnlyWhenChanged() || !rendered.equals(state.lastRendered)) {
            FastBoard fastBoard = null;
            try {
                // computeIfAbsent creates the FastBoard lazily, so a board exists only once a
                // render has actually been pushed.
                fastBoard = boards.computeIfAbsent(uuid, ignored -> new FastBoard(player));
                fastBoard.updateTitle(title);
                fastBoard.updateLines(lines, scores);
                packetUpdates.increment();
                // lastRendered is updated only after both pushes succeed, so after a failure the
                // next attempt sends the full content.
                state.lastRendered = rendered;
                boardRetryAfterMillis.remove(uuid);
            } catch (RuntimeException | LinkageError exception) {
                // Remove the partially created or stale board on every failure path.
                if (fastBoard != null) {
                    // The two-argument remove clears the map entry only if it still holds this
                    // same instance.
                    boards.remove(uuid, fastBoard);
                    deleteQuietly(fastBoard);
                }
                state.lastRendered = null;
                // Backoff: updatePlayerNow returns early until now plus 30,000 ms. The change
                // event and next-update scheduling below are skipped for this tick.
                boardRetryAfterMillis.put(uuid, now + BOARD_RETRY_DELAY_MILLIS);
                getLogger().log(Level.WARNING, "Unable to update the scoreboard for " + player.getName()
                        + ". The board was cleaned up and will retry in 30 seconds.", exception);
                return;
            }
        }

        if (changed) {
            // Fires only after the board has been pushed successfully. The previous board id is
            // null on first display.
            Bukkit.getPluginManager().callEvent(new VScoreboardChangeEvent(
                    player, previousBoard, boardDefinition.id(), page.id()));
        }

        // Next due time in ms is the shortest refresh, capped by the remaining page time and the
        // preview end. Example: a 20-tick refresh gives 1,000 ms, and a 100-tick page started
        // 4,700 ms ago leaves 300 ms, so the next update comes in 300 ms. It is never less than 50
        // ms, one tick.
        long delayMillis = Math.max(50L, nextRefreshTicks * 50L);
        // Rotation timing applies only when the board has more than one page and this page has a
        // positive duration.
        if (page.durationTicks() > 0L && boardDefinition.pages().size() > 1) {
            long remaining = page.durationTicks() * 50L - (now - state.pageStartedAtMillis);
            if (remaining > 0L) delayMillis = Math.min(delayMillis, remaining);
        }
        // The preview end shortens the wait, so the preview disappears on time rather than at the
        // next refresh.
        if (state.previewExpiresAtMillis > now) {
            delayMillis = Math.min(delayMillis, state.previewExpiresAtMillis - now);
        }
        state.nextUpdateAtMillis = now + Math.max(50L, delayMillis);
    }

    /**
     * Chooses a board in priority order: an unexpired preview, then the player's explicit
     * selection if canSelect still allows it, then the first board in iteration order whose
     * display condition holds, then the first board whose condition is literally true. The
     * automatic result is cached for one condition refresh period, but a null result is
     * re-evaluated on every call.
     */
    private BoardDefinition resolveBoard(Player player, ViewerState state) {
        long now = System.currentTimeMillis();
        if (state.previewBoardId != null) {
            // An expiry of 0 means no time limit, which is what showTemporary stores for
            // non-positive durations. A preview whose board no longer exists after a reload is
            // dropped.
            if (state.previewExpiresAtMillis <= 0L || now < state.previewExpiresAtMillis) {
                BoardDefinition preview = settings.boards().get(state.previewBoardId);
                if (preview != null) {
                    return preview;
                }
            }
            // The preview ended; resolve the normal board in this same pass.
            state.previewBoardId = null;
            state.previewPageId = null;
            state.previewExpiresAtMillis = 0L;
            state.invalidate();
        }
        String selected = preferences.selectedBoard(player.getUniqueId());
        // An explicit selection skips conditions and the cache. A selection that no longer exists
        // or fails canSelect falls through to automatic resolution but stays stored.
        if (!selected.equalsIgnoreCase("auto")) {
            BoardDefinition board = settings.boards().get(selected.toLowerCase(Locale.ROOT));
            if (board != null && canSelect(player, board)) return board;
        }
        long refreshMillis = settings.conditionRefreshTicks() * 50L;
        if (state.resolvedBoard != null && now - state.boardResolvedAtMillis < refreshMillis) return state.resolvedBoard;

        BoardDefinition fallback = null;
        BoardDefinition resolved = null;
        for (BoardDefinition board : settings.boards().values()) {
            // Literal true boards are not evaluated. The first of them becomes the fallback, used
            // only when no conditional board matches, so a matching conditional board wins even if
            // it comes later.
            if (board.displayCondition().trim().equalsIgnoreCase("true")) {
                if (fallback == null) fallback = board;
                continue;
            }
            String expression = textRenderer.render(board.displayCondition(), player, settings, board.id(), "resolve");
            ConditionEngine.Result result = conditions.evaluate(expression, player);
            // Invalid conditions count as false, and the loop stops at the first true one.
            if (result.valid() && result.value()) { resolved = board; break; }
        }
        state.resolvedBoard = resolved == null ? fallback : resolved;
        state.boardResolvedAtMillis = now;
        return state.resolvedBoard;
    }

    /**
     * A preview page wins if it exists on this board. Otherwise pages are filtered by condition,
     * and the page shown last is kept by id even when the eligible list changes. After a page's
     * duration elapses the index advances with wrap-around; for example, three eligible pages at
     * index 2 go back to 0.
     */
    private PageDefinition resolvePage(Player player, ViewerState state, BoardDefinition board) {
        long now = System.currentTimeMillis();
        if (state.previewPageId != null) {
            // A preview page that is not on this board falls through to normal selection.
            for (PageDefinition page : board.pages()) if (page.id().equals(state.previewPageId)) return page;
        }
        List<PageDefinition> eligible = board.pages().stream()
                .filter(candidate -> condition(state, "page-condition:" + board.id() + ":" + candidate.id(),
                        candidate.condition(), player, now))
                .toList();
        // No eligible page makes updatePlayerNow delete the board and record a null page.
        if (eligible.isEmpty()) return null;
        // A board switch, or an index beyond a list that shrank, restarts rotation at the first
        // page.
        if (!board.id().equals(state.activeBoardId) || state.pageIndex >= eligible.size()) {
            state.pageIndex = 0;
            state.pageStartedAtMillis = now;
        }
        PageDefinition current = eligible.get(state.pageIndex);
        // If the list shifted, the last shown page is found again by id so rotation does not jump.
        // Only a page that was not eligible before resets the page timer.
        if (!current.id().equals(state.activePageId)) {
            int existing = indexOfPage(eligible, state.activePageId);
            if (existing >= 0) {
                state.pageIndex = existing;
                current = eligible.get(existing);
            } else {
                state.pageStartedAtMillis = now;
            }
        }
        // At most one step of rotation happens per call.
        if (eligible.size() > 1 && current.durationTicks() > 0L &&
                now - state.pageStartedAtMillis >= current.durationTicks() * 50L) {
            state.pageIndex = (state.pageIndex + 1) % eligible.size();
            state.pageStartedAtMillis = now;
            current = eligible.get(state.pageIndex);
        }
        return current;
    }

    /**
     * Null, blank and literal true are true and literal false is false, with no rendering or
     * caching. Other expressions are rendered with placeholders, evaluated, and cached per key for
     * one condition refresh period. A fresh result counts as true only if the evaluation is valid.
     */
    private boolean condition(ViewerState state, String key, String expression, Player player, long now) {
        if (expression == null || expression.isBlank() || expression.equalsIgnoreCase("true")) return true;
        if (expression.equalsIgnoreCase("false")) return false;
        ViewerState.CachedCondition cached = state.conditionCache.get(key);
        if (cached != null && now - cached.evaluatedAtMillis() < settings.conditionRefreshTicks() * 50L) {
            return cached.value();
        }
        // Placeholders are rendered with the active board and page ids, or empty text when none is
        // set.
        String renderedExpression = textRenderer.render(expression, player, settings,
                state.activeBoardId == null ? "" : state.activeBoardId,
                state.activePageId == null ? "" : state.activePageId);
        ConditionEngine.Result result = conditions.evaluate(renderedExpression, player);
        state.conditionCache.put(key, new ViewerState.CachedCondition(result.value(), result.error(), now));
        return result.valid() && result.value();
    }

    /**
     * Renders placeholders in source at most once per refresh period for each key; for example, a
     * 10-tick refresh keeps a value for 500 ms. Entries are matched by key alone, so distinct
     * sources need distinct keys.
     */
    private String cachedText(ViewerState state, String key, String source, long refreshTicks,
                              Player player, String boardId, String pageId, long now) {
        ViewerState.CachedText cached = state.textCache.get(key);
        if (cached != null && now - cached.renderedAtMillis() < refreshTicks * 50L) return cached.value();
        String value = textRenderer.render(source, player, settings, boardId, pageId);
        state.textCache.put(key, new ViewerState.CachedText(value, now));
        return value;
    }

    /**
     * Parses the rendered string into a Component. The cached one is reused only while the string
     * is unchanged and the period has not passed, so a changed placeholder value is reparsed at
     * once.
     */
    private Component cachedComponent(ViewerState state, String key, String source, long refreshTicks,
                                      Player player, long now) {
        ViewerState.CachedComponent cached = state.componentCache.get(key);
        if (cached != null && cached.source().equals(source) && now - cached.renderedAtMillis() < refreshTicks * 50L) {
            return cached.value();
        }
        Component value = LegacyMiniMessage.mm(source, player);
        state.componentCache.put(key, new ViewerState.CachedComponent(source, value, now));
        return value;
    }

    /**
     * Removes the viewer's FastBoard and retry backoff, then records the new active board and
     * page, where null means nothing is shown. A change event fires only when those ids actually
     * differ, so repeated calls while hidden fire nothing.
     */
    private void deleteBoard(Player player, String newBoard, String newPage) {
        UUID uuid = player.getUniqueId();
        FastBoard fastBoard = boards.remove(uuid);
        if (fastBoard != null) deleteQuietly(fastBoard);
        boardRetryAfterMillis.remove(uuid);
        ViewerState state = states.get(uuid);
        if (state != null && (!Objects.equals(state.activeBoardId, newBoard) || !Objects.equals(state.activePageId, newPage))) {
            String previous = state.activeBoardId;
            state.activeBoardId = newBoard;
            state.activePageId = newPage;
            state.lastRendered = null;
            Bukkit.getPluginManager().callEvent(new VScoreboardChangeEvent(player, previous, newBoard, newPage));
        }
    }

    /**
     * Deletion failures are logged at FINE and swallowed, so the cleanup paths that call this keep
     * going.
     */
    private void deleteQuietly(FastBoard board) {
        try { board.delete(); }
        catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.FINE, "A broken scoreboard could not be removed cleanly.", exception);
        }
    }

    /**
     * Flips the stored flag and confirms with the toggle-on or toggle-off message.
     */
    private void toggle(Player player) {
        boolean enabled = !preferences.enabled(player.getUniqueId());
        setEnabled(player, enabled);
        send(player, message(enabled ? "toggle-on" : "toggle-off"));
    }

    /**
     * Disabling deletes the board immediately instead of waiting for the next tick; enabling only
     * invalidates the state so the next tick renders.
     */
    private void setEnabled(Player player, boolean enabled) {
        preferences.setEnabled(player.getUniqueId(), player.getName(), enabled);
        refresh(player);
        if (!enabled) deleteBoard(player, null, null);
    }

    /**
     * Creates the state if it is missing, so a refresh before the first tick still takes effect.
     */
    private void refresh(Player player) {
        ViewerState state = states.computeIfAbsent(player.getUniqueId(), ignored -> new ViewerState());
        state.invalidate();
    }

    /**
     * Applied on the player's scheduler. A positive duration becomes a wall-clock expiry, for
     * example 600 ticks becomes now plus 30,000 ms; zero or less stores 0, which resolveBoard
     * treats as no limit. A null pageId lets normal page selection run.
     */
    void showTemporary(Player player, String boardId, String pageId, long durationTicks) {
        runForPlayer(player, () -> {
            ViewerState state = states.computeIfAbsent(player.getUniqueId(), ignored -> new ViewerState());
            state.previewBoardId = boardId;
            state.previewPageId = pageId;
            state.previewExpiresAtMillis = durationTicks <= 0L
                    ? 0L
                    : System.currentTimeMillis() + durationTicks * 50L;
            state.invalidate();
        });
    }

    /**
     * Non-selectable boards are open only to holders of the admin permission. After that, the
     * board's own permission applies unless it is blank, and the select wildcard grants every
     * board.
     */
    private boolean canSelect(Player player, BoardDefinition board) {
        if (!board.selectable() && !player.hasPermission("vortex.scoreboard.admin")) return false;
        return board.permission().isBlank() || player.hasPermission(board.permission()) || player.hasPermission("vortex.scoreboard.select.*");
    }

    /**
     * Runs the same migration and default refresh as startup, but a failure cancels the reload and
     * keeps the running settings instead of disabling the plugin. New settings are published only
     * after they load without errors. Tasks restart only if the scheduler interval changed, while
     * the update checker always restarts.
     */
    void reloadFromDisk(CommandSender sender) {
        ConfigMigrator.MigrationResult migration = configMigrator.migrateIfRequired(getDataFolder(), bundledDefaults());
        if (!migration.successful()) {
            send(sender, "<red>Reload cancelled because automatic migration failed: <white>"
                    + escapeMiniMessage(migration.error()));
            if (migration.backup() != null) {
                send(sender, "<gray>Your original config is safe at <white>" + migration.backup().getName());
            }
            return;
        }
        if (migration.migrated()) {
            send(sender, "<green>Legacy config migrated successfully. Backup: <white>"
                    + migration.backup().getName());
        }
        refreshLegacyDefaultAnimation(sender);
        ConfigLoadResult candidate = loadDiskConfig();
        if (!candidate.valid()) {
            send(sender, "<red>Reload cancelled: <white>" + candidate.errors().size() + " error(s) found.");
            candidate.errors().forEach(error -> send(sender, "<dark_gray>• <red>" + escapeMiniMessage(error)));
            return;
        }
        // Read before the swap so an interval change can be detected.
        long oldInterval = settings.schedulerIntervalTicks();
        settings = candidate.settings();
        configureSpriteSupport();
        reportWarnings(candidate.warnings());
        // Every viewer state is invalidated so boards, pages and caches pick up the new
        // definitions.
        states.values().forEach(ViewerState::invalidate);
        if (oldInterval != settings.schedulerIntervalTicks()) {
            for (Player player : Bukkit.getOnlinePlayers()) startPlayerTask(player);
        }
        startUpdateChecker();
        send(sender, message("reload-success") + " <gray>" + settings.boards().size()
                + " board(s), " + settings.animations().size() + " animation(s), "
                + settings.bars().size() + " bar(s).");
    }

    /**
     * Loads every file as a dry run without replacing settings. Warnings are printed whether or
     * not there are errors.
     */
    private void validateConfig(CommandSender sender) {
        ConfigLoadResult result = loadDiskConfig();
        if (result.valid()) {
            send(sender, "<green>All configuration files are valid: <white>" + result.settings().boards().size()
                    + " board(s), " + result.settings().animations().size() + " animation(s), "
                    + result.settings().bars().size() + " bar(s).");
        } else {
            send(sender, "<red>The configuration contains " + result.errors().size() + " error(s):");
            result.errors().forEach(error -> send(sender, "<dark_gray>• <red>" + escapeMiniMessage(error)));
        }
        result.warnings().forEach(warning -> send(sender, "<dark_gray>• <yellow>"
                + escapeMiniMessage(warning)));
    }

    /**
     * Any read or YAML syntax failure becomes a result without settings that carries one message,
     * instead of an exception.
     */
    private ConfigLoadResult loadDiskConfig() {
        try {
            YamlConfiguration global = loadYaml("config.yml");
            YamlConfiguration boards = loadYaml("scoreboards.yml");
            YamlConfiguration animations = loadYaml("animations.yml");
            YamlConfiguration messages = loadYaml("messages.yml");
            return configLoader.load(global, boards, animations, messages);
        } catch (IOException | InvalidConfigurationException exception) {
            return new ConfigLoadResult(null, List.of("YAML could not be read: " + exception.getMessage()), List.of());
        }
    }

    /**
     * Validates an in-memory scoreboards document against the other files read from disk, without
     * applying it.
     */
    ConfigLoadResult validateScoreboards(YamlConfiguration scoreboards) {
        try {
            return configLoader.load(loadYaml("config.yml"), scoreboards,
                    loadYaml("animations.yml"), loadYaml("messages.yml"));
        } catch (IOException | InvalidConfigurationException exception) {
            return new ConfigLoadResult(null, List.of("YAML could not be read: " + exception.getMessage()), List.of());
        }
    }

    /**
     * Returns the current volatile settings instance.
     */
    PluginSettings currentSettings() { return settings; }

    /**
     * Reads one file from the data folder; a missing file or bad YAML throws, and the callers turn
     * that into an error result.
     */
    private YamlConfiguration loadYaml(String name) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(new File(getDataFolder(), name));
        return yaml;
    }

    /**
     * Logs every outcome. When a sender is given, a successful refresh is also reported in chat
     * with the backup file name.
     */
    private void refreshLegacyDefaultAnimation(CommandSender sender) {
        ConfigMigrator.DefaultRefreshResult result = configMigrator.refreshLegacyDefaultAnimation(
                getDataFolder(), getResource("animations.yml"));
        if (result.error() != null) {
            getLogger().warning("The legacy default title animation could not be refreshed: " + result.error());
            return;
        }
        if (!result.refreshed()) return;

        getLogger().info("Refreshed the unchanged legacy title animation. Backup: "
                + result.backup().getName());
        if (sender != null) {
            send(sender, "<green>Updated the unchanged default title animation. Backup: <white>"
                    + result.backup().getName());
        }
    }

    /**
     * Copies a bundled resource only when the file is absent, so user files are never replaced.
     */
    private void saveResourceIfMissing(String name) {
        if (!new File(getDataFolder(), name).exists()) saveResource(name, false);
    }

    /**
     * Opens each bundled default in a fixed order and hands the map to the migrator.
     */
    private Map<String, InputStream> bundledDefaults() {
        Map<String, InputStream> defaults = new LinkedHashMap<>();
        for (String name : List.of("config.yml", "scoreboards.yml", "animations.yml", "messages.yml")) {
            defaults.put(name, getResource(name));
        }
        return defaults;
    }

    /**
     * Replaces any running checker with a fresh one bound to the current update settings. Errors
     * are logged at FINE. An available update is announced in the console if enabled, and to
     * players holding the update permission via the global scheduler and then each player's own
     * scheduler.
     */
    private void startUpdateChecker() {
        if (updateChecker != null) updateChecker.shutdown();
        updateChecker = new ModrinthUpdateChecker(getPluginMeta().getVersion());
        updateChecker.start(settings.update(), result -> {
            if (result.error() != null) {
                getLogger().fine("Update check failed: " + result.error());
                return;
            }
            if (!result.updateAvailable()) return;
            if (settings.update().notifyConsole()) {
                getLogger().warning("VScoreboard " + result.latest() + " is available: "
                        + settings.update().downloadUrl());
            }
            if (settings.update().notifyPlayers()) {
                Bukkit.getGlobalRegionScheduler().execute(this, () -> {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("vortex.scoreboard.update")) {
                            runForPlayer(player, () -> sendUpdateMessage(player, result.latest()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes the sprite options to SpriteSupport and logs whether native sprites are available;
     * runs on enable and after each reload.
     */
    private void configureSpriteSupport() {
        SpriteSupport.configure(settings.sprites().enabled(), settings.sprites().unsupportedFallback());
        getLogger().info(SpriteSupport.nativeSupported()
                ? "Native scoreboard sprites are available on this server."
                : "Native sprites are unavailable on this Minecraft version; configured fallback will be used.");
    }

    /**
     * A null version is shown as a question mark.
     */
    private void sendUpdateMessage(CommandSender sender, String latest) {
        send(sender, message("update-available")
                .replace("{latest}", latest == null ? "?" : latest)
                .replace("{url}", settings.update().downloadUrl()));
    }

    // ── Small utilities ──

    private void runForSender(CommandSender sender, Runnable runnable) {
        // Players get the runnable on their own scheduler; other senders, such as the console, run
        // it on the global region scheduler.
        if (sender instanceof Player player) runForPlayer(player, runnable);
        else Bukkit.getGlobalRegionScheduler().execute(this, runnable);
    }

    private void runForPlayer(Player player, Runnable runnable) {
        // Runs one tick later on the player's scheduler. With no retired callback, the work is
        // simply dropped if the player's entity is gone.
        player.getScheduler().execute(this, runnable, null, 1L);
    }

    /**
     * Falls back to the key itself, so a missing message entry shows its key instead of failing.
     */
    private String message(String key) { return settings.messages().getOrDefault(key, key); }

    private void send(CommandSender sender, String content) {
        // The configured prefix is added once settings exist, so messages sent before the first
        // load go out unprefixed. Players get parsing with their own placeholder context.
        String full = settings == null ? content : settings.prefix() + content;
        if (sender instanceof Player player) player.sendMessage(LegacyMiniMessage.mm(full, player));
        else sender.sendMessage(LegacyMiniMessage.mm(full));
    }

    /**
     * Sends the no-permission message itself, so callers only need to return on false.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        send(sender, message("no-permission"));
        return false;
    }

    private void reportWarnings(Collection<String> warnings) {
        warnings.forEach(warning -> getLogger().warning("Config: " + warning));
    }

    private static int indexOfPage(List<PageDefinition> pages, String pageId) {
        // Returns -1 for a null id or when no page has that id.
        if (pageId == null) return -1;
        for (int index = 0; index < pages.size(); index++) if (pages.get(index).id().equals(pageId)) return index;
        return -1;
    }

    private static boolean hasPage(BoardDefinition board, String pageId) {
        for (PageDefinition page : board.pages()) if (page.id().equals(pageId)) return true;
        return false;
    }

    private static List<String> filter(Collection<String> values, String input) {
        // Case-insensitive prefix match, sorted alphabetically; an empty input keeps every value.
        String prefix = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .collect(Collectors.toList());
    }

    private static String escapeMiniMessage(String value) {
        // Escapes opening angle brackets so error and trace text shows literally instead of being
        // parsed as tags; null becomes empty text.
        return value == null ? "" : value.replace("<", "\\<");
    }

    /**
     * Public API over the plugin's state. State changes are queued on the player's scheduler,
     * while the getters read the shared maps and preferences directly.
     */
    private final class ApiImplementation implements VScoreboardApi {
        /**
         * Board ids match case-insensitively, and unknown ids return false without scheduling
         * anything. Negative durations are clamped to 0, which keeps the board shown until it is
         * cleared.
         */
        @Override public boolean showBoard(Player player, String boardId, long durationTicks) {
            if (player == null || boardId == null) return false;
            String normalized = boardId.toLowerCase(Locale.ROOT);
            if (!settings.boards().containsKey(normalized)) return false;
            showTemporary(player, normalized, null, Math.max(0L, durationTicks));
            return true;
        }

        /**
         * Ends any preview regardless of time left and invalidates the state, so the normal board
         * returns on the next tick.
         */
        @Override public void clearBoard(Player player) {
            if (player == null) return;
            runForPlayer(player, () -> {
                ViewerState state = states.computeIfAbsent(player.getUniqueId(), ignored -> new ViewerState());
                state.previewBoardId = null;
                state.previewPageId = null;
                state.previewExpiresAtMillis = 0L;
                state.invalidate();
            });
        }

        @Override public void refresh(Player player) {
            if (player != null) runForPlayer(player, () -> VScoreboardPlugin.this.refresh(player));
        }

        @Override public void setEnabled(Player player, boolean enabled) {
            if (player != null) runForPlayer(player, () -> VScoreboardPlugin.this.setEnabled(player, enabled));
        }

        @Override public boolean isEnabled(Player player) {
            // Reads the stored preference, not whether a board is currently visible.
            return player != null && preferences.enabled(player.getUniqueId());
        }

        /**
         * Reports the last board pushed or recorded by deleteBoard; empty when nothing is shown or
         * no state exists.
         */
        @Override public Optional<String> getActiveBoardId(Player player) {
            if (player == null) return Optional.empty();
            ViewerState state = states.get(player.getUniqueId());
            return Optional.ofNullable(state == null ? null : state.activeBoardId);
        }

        @Override public Set<String> getBoardIds() {
            // Returns a copied set, so later reloads do not change a set already handed out.
            return Collections.unmodifiableSet(new LinkedHashSet<>(settings.boards().keySet()));
        }
    }
}
