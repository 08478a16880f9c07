/*
 * Turns Bukkit YAML configuration into one immutable PluginSettings snapshot, and reports each
 * problem as a text message instead of throwing. load reads the global settings first. It then
 * loads animations and bars from the animations file, then the boards, whose titles, lines and
 * scores are checked against those two maps, and finally the messages. One errors list and one
 * warnings list are passed down through the helpers and filled as they go. Any error leaves the
 * settings null, so callers must check the result before using it.
 */
package de.telratec.scoreboard;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Keeps only the condition engine as state. Every load call builds fresh lists and maps, so one
 * loader can be reused across reloads.
 */
final class ScoreboardConfigLoader {
    /**
     * A higher config-version is rejected as an error; a lower one only adds a legacy warning.
     */
    static final int CURRENT_CONFIG_VERSION = 4;
    private final ConditionEngine conditions;

    ScoreboardConfigLoader(ConditionEngine conditions) { this.conditions = conditions; }

    /**
     * Single-file form: settings, scoreboards, animations and messages are all read from the same
     * configuration.
     */
    ConfigLoadResult load(FileConfiguration config) { return load(config, config, config, config); }

    ConfigLoadResult load(FileConfiguration config, FileConfiguration scoreboards, FileConfiguration animations, FileConfiguration messages) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // A missing config-version counts as 1, so a file without the key is treated as legacy and
        // gets the warning, not an error.
        int version = config.getInt("config-version", 1);
        if (version > CURRENT_CONFIG_VERSION) errors.add("config-version " + version + " is newer than supported version " + CURRENT_CONFIG_VERSION);
        else if (version < CURRENT_CONFIG_VERSION) warnings.add("Legacy config detected (version " + version + "). Old 'lines' scoreboards remain supported; use 'pages' for new features.");

        // The prefix from the messages file wins; if it is absent, the top-level prefix of the
        // main config is used, and then the built-in default.
        String prefix = string(messages, "messages.prefix", config.getString("prefix", "<gradient:#6ee7ff:#8b5cf6><bold>Aurora Works</bold></gradient> <dark_gray>»</dark_gray> "));
        validateFormat(prefix, "messages.prefix", errors);
        // positive swaps any value below 1 for the fallback and records an error. For example, 0
        // becomes 2, but the recorded error still makes the settings null.
        long tickInterval = positive(config.getLong("settings.scheduler-interval-ticks", 2), 2, "settings.scheduler-interval-ticks", errors);
        long conditionRefresh = positive(config.getLong("settings.condition-refresh-ticks", 20), 20, "settings.condition-refresh-ticks", errors);
        // Legacy fallback: update-interval-seconds times 20 turns seconds into ticks, clamped to
        // at least 1. So 3 seconds gives 60 ticks and 0 seconds gives 1. The outer fallback of 20
        // is used only when the resolved value is below 1.
        long textRefresh = positive(config.getLong("settings.default-text-refresh-ticks", Math.max(1, config.getLong("update-interval-seconds", 1) * 20)), 20, "settings.default-text-refresh-ticks", errors);
        // The new nested key wins over the old top-level key, and the default is true.
        boolean updateOnlyChanged = config.getBoolean("settings.update-only-when-changed", config.getBoolean("update-only-when-changed", true));
        String timeFormat = string(config, "visuals.time-format", "HH:mm");
        String dateFormat = string(config, "visuals.date-format", "dd.MM.yyyy");
        validateDatePattern(timeFormat, "visuals.time-format", errors); validateDatePattern(dateFormat, "visuals.date-format", errors);
        // World names are lower-cased with Locale.ROOT, so entries that differ only in case
        // collapse into one and the result does not depend on the server locale.
        Set<String> disabled = new LinkedHashSet<>(); for (String world : config.getStringList("compatibility.disabled-worlds")) disabled.add(world.toLowerCase(Locale.ROOT));
        // A negative delay is clamped to 0 before the seconds are turned into ticks, so 3 becomes
        // 60 and -5 becomes 0.
        TakeoverSettings takeover = new TakeoverSettings(config.getBoolean("compatibility.takeover-protection.enabled", true), Math.max(0, config.getLong("compatibility.takeover-protection.resume-delay-seconds", 3)) * 20L);
        // The backup limit is clamped to the range 1 to 50: 0 becomes 1 and 100 becomes 50.
        EditorSettings editor = new EditorSettings(config.getBoolean("editor.enabled", true), Math.max(1, Math.min(50, config.getInt("editor.backup-limit", 10))));
        SpriteSettings sprites = new SpriteSettings(
                config.getBoolean("sprites.enabled", true),
                string(config, "sprites.unsupported-fallback", "<gray>◇")
        );
        validateFormat(sprites.unsupportedFallback(), "sprites.unsupported-fallback", errors);
        // The check ignores case, so "<SPRITE" is rejected as well as "<sprite".
        if (sprites.unsupportedFallback().toLowerCase(Locale.ROOT).contains("<sprite")) errors.add("sprites.unsupported-fallback cannot contain another <sprite> tag.");
        UpdateSettings updates = new UpdateSettings(
                config.getBoolean("update-check.enabled", true),
                config.getBoolean("update-check.notify-console", true),
                config.getBoolean("update-check.notify-players", true),
                positive(config.getLong("update-check.interval-hours", 12), 12, "update-check.interval-hours", errors),
                string(config, "update-check.api-url", "https://api.modrinth.com/v2/project/vscoreboard/version"),
                string(config, "update-check.download-url", "https://modrinth.com/plugin/vscoreboard/versions")
        );

        // Animations and bars must be loaded before the boards, because loadBoards checks each
        // token reference against these two maps. Both are read from the animations file.
        Map<String, AnimationDefinition> loadedAnimations = loadAnimations(animations, errors);
        Map<String, BarDefinition> loadedBars = loadBars(animations, errors);
        Map<String, BoardDefinition> loadedBoards = loadBoards(scoreboards, textRefresh, loadedAnimations, loadedBars, errors, warnings);
        Map<String, String> loadedMessages = loadMessages(messages, errors);
        // A missing or empty scoreboards section is an error, so no settings are produced.
        if (loadedBoards.isEmpty()) errors.add("No scoreboards are configured below 'scoreboards'.");

        // Warnings never block the settings; only errors do. The maps and the set are handed over
        // through unmodifiable views.
        PluginSettings settings = errors.isEmpty() ? new PluginSettings(prefix, tickInterval, conditionRefresh, textRefresh,
                updateOnlyChanged, timeFormat, dateFormat, Collections.unmodifiableSet(disabled), takeover, editor, sprites,
                updates, Collections.unmodifiableMap(loadedAnimations), Collections.unmodifiableMap(loadedBars),
                Collections.unmodifiableMap(loadedBoards), Collections.unmodifiableMap(loadedMessages)) : null;
        // List.copyOf makes immutable copies, so later changes to the working lists cannot reach
        // the result.
        return new ConfigLoadResult(settings, List.copyOf(errors), List.copyOf(warnings));
    }

    /**
     * Reads every child of "animations". An entry that fails a structural check is recorded and
     * skipped with continue. A missing section yields an empty map, not an error.
     */
    private Map<String, AnimationDefinition> loadAnimations(FileConfiguration config, List<String> errors) {
        Map<String, AnimationDefinition> result = new LinkedHashMap<>();
        ConfigurationSection animations = config.getConfigurationSection("animations");
        if (animations == null) return result;
        for (String id : animations.getKeys(false)) {
            String path = "animations." + id;
            long interval = positive(config.getLong(path + ".interval-ticks", 10), 10, path + ".interval-ticks", errors);
            // The type defaults to frames and is upper-cased so that it matches the enum constant
            // names.
            String rawType = string(config, path + ".type", "frames").toUpperCase(Locale.ROOT);
            AnimationType type;
            // An unknown type records an error and skips the whole entry.
            try { type = AnimationType.valueOf(rawType); } catch (IllegalArgumentException ignored) { errors.add(path + ".type must be frames, scroll or typewriter."); continue; }
            List<String> frames = config.getStringList(path + ".frames");
            String text = string(config, path + ".text", "");
            String style = string(config, path + ".style", "");
            int width = config.getInt(path + ".width", 20);
            String spacer = string(config, path + ".spacer", "   ");
            // A negative pause is clamped to 0 instead of being reported.
            long pause = Math.max(0, config.getLong(path + ".pause-ticks", 20));
            // Only the first failing check among frames, text and width is reported for an entry,
            // because each one skips the entry. Frame animations need at least one frame; scroll
            // and typewriter need non-empty text.
            if (type == AnimationType.FRAMES && frames.isEmpty()) { errors.add(path + ".frames must contain at least one frame."); continue; }
            if (type != AnimationType.FRAMES && text.isEmpty()) { errors.add(path + ".text cannot be empty for " + rawType.toLowerCase(Locale.ROOT) + " animations."); continue; }
            if (width < 1 || width > 64) { errors.add(path + ".width must be between 1 and 64."); continue; }
            // MiniMessage errors in frames or style are recorded, but the entry is still stored.
            for (int i = 0; i < frames.size(); i++) validateFormat(frames.get(i), path + ".frames[" + i + "]", errors);
            validateFormat(style, path + ".style", errors);
            // The key is lower-cased, so two ids that differ only in case collide: the later one
            // overwrites the earlier without an error.
            result.put(id.toLowerCase(Locale.ROOT), new AnimationDefinition(type, interval, List.copyOf(frames), text, style, width, spacer, pause));
        }
        return result;
    }

    /**
     * Reads every child of "bars". Only the length range skips an entry; format errors are
     * recorded but the bar is still kept.
     */
    private Map<String, BarDefinition> loadBars(FileConfiguration config, List<String> errors) {
        Map<String, BarDefinition> result = new LinkedHashMap<>();
        ConfigurationSection bars = config.getConfigurationSection("bars");
        if (bars == null) return result;
        for (String id : bars.getKeys(false)) {
            String path = "bars." + id;
            int length = config.getInt(path + ".length", 10);
            if (length < 1 || length > 40) { errors.add(path + ".length must be between 1 and 40."); continue; }
            String full = string(config, path + ".full", "<green>■");
            String empty = string(config, path + ".empty", "<dark_gray>■");
            validateFormat(full, path + ".full", errors); validateFormat(empty, path + ".empty", errors);
            // value and maximum are stored as unparsed strings, defaulting to "0" and "100", and
            // get no numeric check here.
            result.put(id.toLowerCase(Locale.ROOT), new BarDefinition(string(config, path + ".value", "0"), string(config, path + ".maximum", "100"), length, full, empty));
        }
        return result;
    }

    /**
     * Each board is stored under its lower-cased id, even when it produced errors, since any error
     * already nulls the settings.
     */
    private Map<String, BoardDefinition> loadBoards(FileConfiguration config, long defaultRefresh,
            Map<String, AnimationDefinition> animations, Map<String, BarDefinition> bars, List<String> errors, List<String> warnings) {
        Map<String, BoardDefinition> result = new LinkedHashMap<>();
        ConfigurationSection boards = config.getConfigurationSection("scoreboards");
        if (boards == null) return result;
        for (String rawId : boards.getKeys(false)) {
            String path = "scoreboards." + rawId; String id = rawId.toLowerCase(Locale.ROOT);
            TextDefinition title = loadTitle(config, path, defaultRefresh, errors);
            String displayCondition = string(config, path + ".display-condition", "true");
            validateCondition(displayCondition, path + ".display-condition", errors);
            boolean selectable = config.getBoolean(path + ".selectable", false);
            String permission = string(config, path + ".permission", "");
            // config.get returns the raw value, so a YAML boolean and a string such as
            // "configured" are both accepted.
            ScoreNumberMode scoreNumbers = scoreNumberMode(config.get(path + ".score-numbers"), path + ".score-numbers", errors);
            List<PageDefinition> pages = loadPages(config, path, defaultRefresh, errors, warnings);
            // A board with no pages is still stored; the recorded error is what stops the settings
            // from being built.
            if (pages.isEmpty()) errors.add(path + " must define either 'pages' or 'lines'.");
            validateTokens(title.text(), path + ".title", animations, bars, errors);
            validateFormat(title.text(), path + ".title", errors);
            // The paths built here name the page and line id, not a list index, so the messages
            // point to the entry the user wrote.
            for (PageDefinition page : pages) for (LineDefinition line : page.lines()) {
                validateTokens(line.text(), path + ".pages." + page.id() + "." + line.id(), animations, bars, errors);
                validateFormat(line.text(), path + ".pages." + page.id() + "." + line.id(), errors);
                // The score is checked only when it is non-null; a blank, hidden or absent score
                // is null.
                if (line.score() != null) { validateTokens(line.score(), path + ".pages." + page.id() + "." + line.id() + ".score", animations, bars, errors); validateFormat(line.score(), path + ".pages." + page.id() + "." + line.id() + ".score", errors); }
            }
            result.put(id, new BoardDefinition(id, title, displayCondition, selectable, permission,
                    scoreNumbers, List.copyOf(pages)));
        }
        return result;
    }

    /**
     * The title is either a plain string, which uses the default refresh, or a section with text
     * and its own refresh-ticks. Both default to the text "VScoreboard".
     */
    private TextDefinition loadTitle(FileConfiguration config, String base, long defaultRefresh, List<String> errors) {
        String path = base + ".title";
        if (config.isConfigurationSection(path)) return new TextDefinition(string(config, path + ".text", "VScoreboard"), positive(config.getLong(path + ".refresh-ticks", defaultRefresh), defaultRefresh, path + ".refresh-ticks", errors));
        return new TextDefinition(string(config, path, "VScoreboard"), defaultRefresh);
    }

    /**
     * A pages section takes precedence. The legacy lines list is read only when there is no pages
     * section, and it becomes a single page "default" with duration 0 and condition "true".
     */
    private List<PageDefinition> loadPages(FileConfiguration config, String base, long defaultRefresh, List<String> errors, List<String> warnings) {
        List<PageDefinition> result = new ArrayList<>();
        ConfigurationSection pages = config.getConfigurationSection(base + ".pages");
        if (pages == null) {
            List<?> rawLines = config.getList(base + ".lines");
            if (rawLines != null) { warnings.add(base + " uses the legacy 'lines' format; it was loaded as page 'default'."); result.add(new PageDefinition("default", 0, "true", loadLines(rawLines, base + ".lines", defaultRefresh, errors))); }
            return result;
        }
        for (String pageId : pages.getKeys(false)) {
            String path = base + ".pages." + pageId;
            // Seconds are turned into ticks and clamped at 0, so the default 8 gives 160 ticks and
            // -1 gives 0.
            long duration = Math.max(0, config.getLong(path + ".duration-seconds", 8) * 20L);
            String condition = string(config, path + ".condition", "true");
            validateCondition(condition, path + ".condition", errors);
            List<?> rawLines = config.getList(path + ".lines");
            // A page without lines is reported and left out of the list.
            if (rawLines == null) { errors.add(path + ".lines is missing."); continue; }
            List<LineDefinition> lines = loadLines(rawLines, path + ".lines", defaultRefresh, errors);
            // A page with too many lines is reported but still added.
            if (lines.size() > 15) errors.add(path + ".lines has " + lines.size() + " entries; Minecraft scoreboards support at most 15.");
            result.add(new PageDefinition(pageId.toLowerCase(Locale.ROOT), duration, condition, lines));
        }
        return result;
    }

    /**
     * Each entry is either a bare string or a map with id, text, condition, score and
     * refresh-ticks. Any other type is reported and skipped.
     */
    private List<LineDefinition> loadLines(List<?> input, String path, long defaultRefresh, List<String> errors) {
        List<LineDefinition> output = new ArrayList<>(); Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < input.size(); i++) {
            // The default id is 1-based and positional, so the third entry without an id becomes
            // line-3.
            Object raw = input.get(i); String id = "line-" + (i + 1); String text; String condition = "true"; String score = null; long refresh = defaultRefresh;
            if (raw instanceof String value) text = value;
            else if (raw instanceof Map<?, ?> value) {
                // In a map entry, a missing id keeps the positional default, the id is
                // lower-cased, and a missing text becomes empty.
                id = value(value.get("id"), id).toLowerCase(Locale.ROOT); text = value(value.get("text"), ""); condition = value(value.get("condition"), "true");
                // A score that is blank or "hidden" in any case is left null, which has the same
                // effect as having no score key at all.
                if (value.containsKey("score")) { String rawScore = value(value.get("score"), ""); if (!rawScore.isBlank() && !rawScore.equalsIgnoreCase("hidden")) score = rawScore; }
                // The error path uses the 0-based list index, while the default id above is
                // 1-based.
                refresh = parsePositive(value.get("refresh-ticks"), defaultRefresh, path + "[" + i + "].refresh-ticks", errors);
            } else { errors.add(path + "[" + i + "] must be a string or a map with 'text'."); continue; }
            // Duplicates are detected only within this one list, and the duplicate line is still
            // added after the error is recorded.
            if (!ids.add(id)) errors.add(path + " contains duplicate line id '" + id + "'.");
            validateCondition(condition, path + "[" + i + "].condition", errors);
            output.add(new LineDefinition(id, text, score, condition, refresh));
        }
        return List.copyOf(output);
    }

    /**
     * TextRenderer.tokenIds extracts the ids used by the named token type. They are lower-cased
     * before lookup because both maps are keyed in lower case.
     */
    private void validateTokens(String text, String path, Map<String, AnimationDefinition> animations, Map<String, BarDefinition> bars, List<String> errors) {
        for (String id : TextRenderer.tokenIds(text, "animation")) if (!animations.containsKey(id.toLowerCase(Locale.ROOT))) errors.add(path + " references unknown animation '" + id + "'.");
        for (String id : TextRenderer.tokenIds(text, "bar")) if (!bars.containsKey(id.toLowerCase(Locale.ROOT))) errors.add(path + " references unknown bar '" + id + "'.");
    }

    /**
     * Delegates parsing to ConditionEngine and prefixes its error with the config path.
     */
    private void validateCondition(String condition, String path, List<String> errors) { ConditionEngine.Result result = conditions.validate(condition); if (!result.valid()) errors.add(path + ": " + result.error()); }

    /**
     * Only these twelve keys are read, each with a default; any other key under "messages" is
     * ignored. The prefix is not part of this map because load reads it separately.
     */
    private Map<String, String> loadMessages(FileConfiguration config, List<String> errors) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("toggle-on", string(config, "messages.toggle-on", "<green>The scoreboard is now visible."));
        result.put("toggle-off", string(config, "messages.toggle-off", "<red>The scoreboard is now hidden."));
        result.put("reload-success", string(config, "messages.reload-success", "<green>Configuration reloaded."));
        result.put("no-permission", string(config, "messages.no-permission", "<red>You do not have permission to do that."));
        result.put("player-only", string(config, "messages.player-only", "<red>This command can only be used by players."));
        result.put("unknown-board", string(config, "messages.unknown-board", "<red>Unknown scoreboard: <white>{board}"));
        result.put("selection-auto", string(config, "messages.selection-auto", "<green>Automatic scoreboard selection is now active."));
        result.put("selection-set", string(config, "messages.selection-set", "<green>Selected scoreboard <white>{board}</white>."));
        result.put("update-available", string(config, "messages.update-available", "<yellow>VScoreboard <white>{latest}</white> is available. <click:open_url:'{url}'><aqua><underlined>Download it now</underlined></aqua></click>"));
        result.put("editor-disabled", string(config, "messages.editor-disabled", "<red>The in-game editor is disabled in config.yml."));
        result.put("editor-saved", string(config, "messages.editor-saved", "<green>Saved and reloaded <white>scoreboards.yml</white>."));
        result.put("editor-prompt", string(config, "messages.editor-prompt", "<yellow>Type the new value in chat, or type <white>cancel</white>."));
        result.forEach((key, value) -> validateFormat(value, "messages." + key, errors));
        return result;
    }

    /**
     * formatError returns null when the text is valid MiniMessage; otherwise its message is
     * appended to the path.
     */
    private static void validateFormat(String value, String path, List<String> errors) {
        String message = LegacyMiniMessage.formatError(value); if (message != null) errors.add(path + " contains invalid MiniMessage: " + message);
    }
    /**
     * A missing value returns the fallback without an error. String.valueOf lets both a YAML
     * integer and the string "12" parse. "1.5" or "abc" records an error, and 0 or below falls
     * through to positive's error.
     */
    private static long parsePositive(Object raw, long fallback, String path, List<String> errors) {
        if (raw == null) return fallback; try { return positive(Long.parseLong(String.valueOf(raw)), fallback, path, errors); } catch (NumberFormatException exception) { errors.add(path + " must be a positive whole number."); return fallback; }
    }
    private static long positive(long value, long fallback, String path, List<String> errors) { if (value < 1) { errors.add(path + " must be at least 1."); return fallback; } return value; }
    /**
     * Returns the fallback only when getString yields null.
     */
    private static String string(ConfigurationSection config, String path, String fallback) { String value = config.getString(path); return value == null ? fallback : value; }
    private static String value(Object value, String fallback) { return value == null ? fallback : String.valueOf(value); }
    /**
     * A missing key gives CONFIGURED. A YAML boolean maps directly to shown or hidden. Strings are
     * trimmed and lower-cased, so " Hide " gives HIDDEN. An unknown word records an error and
     * falls back to CONFIGURED.
     */
    private static ScoreNumberMode scoreNumberMode(Object raw, String path, List<String> errors) {
        if (raw == null) return ScoreNumberMode.CONFIGURED;
        if (raw instanceof Boolean enabled) return enabled ? ScoreNumberMode.SHOWN : ScoreNumberMode.HIDDEN;
        String value = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "true", "shown", "show", "on" -> ScoreNumberMode.SHOWN;
            case "false", "hidden", "hide", "off" -> ScoreNumberMode.HIDDEN;
            case "configured", "custom" -> ScoreNumberMode.CONFIGURED;
            default -> { errors.add(path + " must be true, false or configured."); yield ScoreNumberMode.CONFIGURED; }
        };
    }
    /**
     * DateTimeFormatter.ofPattern throws IllegalArgumentException for a malformed pattern, and its
     * message is passed into the error text.
     */
    private static void validateDatePattern(String pattern, String path, List<String> errors) {
        try { DateTimeFormatter.ofPattern(pattern); } catch (IllegalArgumentException exception) { errors.add(path + " is invalid: " + exception.getMessage()); }
    }
}
