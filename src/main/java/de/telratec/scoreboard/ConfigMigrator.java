/*
 * Upgrades an older config.yml into the current four-file layout, and separately replaces an
 * outdated default title animation. migrateIfRequired reads the old file and backs it up. It then
 * loads the bundled defaults as a base, overlays a repaired copy of the old values and moves
 * legacy keys and sections into their new files. Finally it writes all four files through
 * temporary copies. Results report success, no work needed, or an error together with any backup
 * already made.
 */
package de.telratec.scoreboard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class ConfigMigrator {

  /**
   * Backup names have second resolution, so the unique-name helpers add a counter for repeats
   * within one second.
   */
  private static final DateTimeFormatter BACKUP_TIME =
      DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  private static final List<String> FILES = List.of(
      "config.yml", "scoreboards.yml", "animations.yml", "messages.yml"
  );

  /**
   * Exact title frames that refreshLegacyDefaultAnimation treats as untouched old defaults; any
   * edit to them leaves the file alone.
   */
  private static final List<String> LEGACY_TITLE_FRAMES = List.of(
      "<gradient:#6ee7ff:#8b5cf6><bold>Nimbus Works</bold></gradient>",
      "<gradient:#8b5cf6:#ec4899><bold>Nimbus Works</bold></gradient>",
      "<gradient:#ec4899:#6ee7ff><bold>Nimbus Works</bold></gradient>"
  );

  /**
   * Takes ownership of the default streams: early exits close them through closeDefaults, and the
   * main path closes each one as load reads it. No migration is needed when config.yml is missing
   * or its config-version is at or above the current one; a missing version counts as 1.
   */
  MigrationResult migrateIfRequired(File directory, Map<String, InputStream> defaults) {
    File configFile = new File(directory, "config.yml");
    if (!configFile.exists()) {
      closeDefaults(defaults);
      return MigrationResult.notRequired();
    }

    YamlConfiguration currentConfig;
    try {
      currentConfig = load(configFile);
    } catch (IOException | InvalidConfigurationException exception) {
      closeDefaults(defaults);
      return MigrationResult.failed(
          "Existing config.yml could not be read: " + exception.getMessage()
      );
    }

    int version = currentConfig.getInt("config-version", 1);
    if (version >= ScoreboardConfigLoader.CURRENT_CONFIG_VERSION) {
      closeDefaults(defaults);
      return MigrationResult.notRequired();
    }

    // All four bundled files must be present before anything is touched on disk.
    for (String fileName : FILES) {
      if (!defaults.containsKey(fileName) || defaults.get(fileName) == null) {
        closeDefaults(defaults);
        return MigrationResult.failed(
            "Bundled default " + fileName + " could not be opened."
        );
      }
    }

    // The backup comes before any write. If it fails the migration stops and the old files stay as
    // they were.
    File backupFile = uniqueBackup(configFile, version);
    try {
      Files.copy(
          configFile.toPath(),
          backupFile.toPath(),
          StandardCopyOption.COPY_ATTRIBUTES
      );
    } catch (IOException exception) {
      closeDefaults(defaults);
      return MigrationResult.failed(
          "Migration was cancelled because the backup could not be created: "
              + exception.getMessage()
      );
    }

    // Bundled defaults form the base of each output file, so settings the old file lacks get their
    // default values.
    Map<String, YamlConfiguration> output = new LinkedHashMap<>();
    try {
      for (String fileName : FILES) {
        output.put(fileName, load(defaults.get(fileName)));
      }
    } catch (IOException | InvalidConfigurationException exception) {
      closeDefaults(defaults);
      return MigrationResult.failed(
          "A bundled configuration is invalid: " + exception.getMessage(),
          backupFile
      );
    }

    // normalized starts as a full, repaired copy of the old config, merged in at leaf paths.
    YamlConfiguration normalized = new YamlConfiguration();
    copySection(currentConfig, normalized, "");

    // Seconds become ticks at 20 per second with a floor of one second: 3 gives 60, while 0 or -5
    // gives 20. An absent key also gives 20 for converted board titles.
    long interval = Math.max(1L, currentConfig.getLong("update-interval-seconds", 1L)) * 20L;
    if (currentConfig.contains("prefix")) {
      normalized.set(
          "messages.prefix",
          repair(currentConfig.getString("prefix", ""))
      );
    }
    if (currentConfig.contains("update-interval-seconds")) {
      normalized.set("settings.default-text-refresh-ticks", interval);
      normalized.set("settings.condition-refresh-ticks", interval);
    }
    if (currentConfig.contains("update-only-when-changed")) {
      normalized.set(
          "settings.update-only-when-changed",
          currentConfig.getBoolean("update-only-when-changed")
      );
    }

    // Board layout conversion runs only for versions up to 2.
    if (version <= 2) {
      normalizeBoards(currentConfig, normalized, interval);
    }

    YamlConfiguration normalizedConfig = output.get("config.yml");
    // The remaining top-level keys go into config.yml over the defaults. The listed keys are
    // skipped because they move to other files, were converted above, or are written fresh below.
    for (String key : normalized.getKeys(false)) {
      if (List.of(
          "scoreboards", "animations", "bars", "messages",
          "prefix", "update-interval-seconds", "update-only-when-changed",
          "config-version", "migration"
      ).contains(key)) {
        continue;
      }
      copyValue(normalized.get(key), normalizedConfig, key);
    }

    // Each section present in the old config replaces the bundled one in full, while absent
    // sections keep the defaults. Bars go into animations.yml.
    replaceSection(normalized, "scoreboards", output.get("scoreboards.yml"), "scoreboards");
    replaceSection(normalized, "animations", output.get("animations.yml"), "animations");
    replaceSection(normalized, "bars", output.get("animations.yml"), "bars");
    replaceSection(normalized, "messages", output.get("messages.yml"), "messages");

    // Stamps the new version and records the source version and the name of the backup that holds
    // the original.
    normalizedConfig.set("config-version", ScoreboardConfigLoader.CURRENT_CONFIG_VERSION);
    normalizedConfig.set("migration.source-version", version);
    normalizedConfig.set("migration.backup-file", backupFile.getName());

    // All four files are first saved as .migrating copies, so a failed save leaves the live files
    // unchanged. config.yml moves last, so if an earlier move fails it keeps its old version and
    // the next run migrates again.
    Map<String, File> temporaryFiles = new LinkedHashMap<>();
    try {
      for (String fileName : FILES) {
        File temporary = new File(directory, fileName + ".migrating");
        output.get(fileName).save(temporary);
        temporaryFiles.put(fileName, temporary);
      }
      for (String fileName : List.of(
          "scoreboards.yml", "animations.yml", "messages.yml", "config.yml"
      )) {
        moveReplacing(temporaryFiles.get(fileName), new File(directory, fileName));
      }
    } catch (IOException exception) {
      // Temporaries that were already moved into place no longer exist at their temporary path and
      // are left alone.
      temporaryFiles.values().forEach(ConfigMigrator::deleteQuietly);
      return MigrationResult.failed(
          "Migrated configuration could not be written: " + exception.getMessage(),
          backupFile
      );
    }
    return MigrationResult.success(backupFile);
  }

  /**
   * Only the title animation is touched, and only when its frames equal LEGACY_TITLE_FRAMES and
   * its interval is 6 ticks or unset; other keys are kept. The bundled stream is closed either
   * directly or by load.
   */
  DefaultRefreshResult refreshLegacyDefaultAnimation(
      File directory,
      InputStream bundledAnimations
  ) {
    File animationsFile = new File(directory, "animations.yml");
    if (!animationsFile.exists() || bundledAnimations == null) {
      closeQuietly(bundledAnimations);
      return DefaultRefreshResult.notRequired();
    }
    try {
      YamlConfiguration bundled = load(bundledAnimations);
      YamlConfiguration current = load(animationsFile);
      if (current.getLong("animations.title.interval-ticks", 6L) != 6L
          || !current.getStringList("animations.title.frames").equals(LEGACY_TITLE_FRAMES)) {
        return DefaultRefreshResult.notRequired();
      }

      // The backup comes first, so a failed copy returns failed before the file changes.
      File backup = uniqueNamedBackup(directory, "animations-before-clean-title-");
      Files.copy(
          animationsFile.toPath(),
          backup.toPath(),
          StandardCopyOption.COPY_ATTRIBUTES
      );
      // Missing bundled keys fall back to frames, 4 ticks and an empty frame list.
      current.set(
          "animations.title.type",
          bundled.getString("animations.title.type", "frames")
      );
      current.set(
          "animations.title.interval-ticks",
          bundled.getLong("animations.title.interval-ticks", 4L)
      );
      current.set(
          "animations.title.frames",
          bundled.getStringList("animations.title.frames")
      );

      // Saved to a side file and then moved over the original, so a failed save cannot leave a
      // half-written animations.yml.
      File temporary = new File(directory, "animations.yml.refreshing");
      current.save(temporary);
      moveReplacing(temporary, animationsFile);
      return DefaultRefreshResult.success(backup);
    } catch (IOException | InvalidConfigurationException exception) {
      return DefaultRefreshResult.failed(exception.getMessage());
    }
  }

  /**
   * migrated is true only on success, and failures after the backup step carry that backup.
   * successful() means no error, so notRequired counts as successful too.
   */
  record MigrationResult(
      boolean migrated,
      File backup,
      String error
  ) {
    static MigrationResult success(File backupFile) {
      return new MigrationResult(true, backupFile, null);
    }

    static MigrationResult notRequired() {
      return new MigrationResult(false, null, null);
    }

    static MigrationResult failed(String error) {
      return new MigrationResult(false, null, error);
    }

    static MigrationResult failed(String error, File backupFile) {
      return new MigrationResult(false, backupFile, error);
    }

    boolean successful() {
      return error == null;
    }
  }

  record DefaultRefreshResult(
      boolean refreshed,
      File backup,
      String error
  ) {
    static DefaultRefreshResult success(File backupFile) {
      return new DefaultRefreshResult(true, backupFile, null);
    }

    static DefaultRefreshResult notRequired() {
      return new DefaultRefreshResult(false, null, null);
    }

    static DefaultRefreshResult failed(String error) {
      return new DefaultRefreshResult(false, null, error);
    }
  }

  /**
   * parseComments keeps YAML comments so that they are written back on save.
   */
  private static YamlConfiguration load(File file)
      throws IOException, InvalidConfigurationException {
    YamlConfiguration configuration = new YamlConfiguration();
    configuration.options().parseComments(true);
    configuration.load(file);
    return configuration;
  }

  /**
   * Reads as UTF-8 and closes the stream when loading ends, whether or not it succeeds.
   */
  private static YamlConfiguration load(InputStream input)
      throws IOException, InvalidConfigurationException {
    YamlConfiguration configuration = new YamlConfiguration();
    configuration.options().parseComments(true);
    try (InputStream stream = input;
         InputStreamReader reader = new InputStreamReader(
             stream,
             StandardCharsets.UTF_8
         )) {
      configuration.load(reader);
    }
    return configuration;
  }

  /**
   * Clears the target path first because copySection only sets leaves and would otherwise keep
   * default keys the source lacks. Does nothing when the source has no such section.
   */
  private static void replaceSection(
      YamlConfiguration source,
      String sourcePath,
      YamlConfiguration target,
      String targetPath
  ) {
    ConfigurationSection section = source.getConfigurationSection(sourcePath);
    if (section == null) {
      return;
    }
    target.set(targetPath, null);
    copySection(section, target, targetPath);
  }

  /**
   * Clearing first drops board entries that are not sections. A plain or missing title becomes a
   * section with repaired text, a fixed text when absent, and refresh-ticks. A board without pages
   * gets its old lines as page default, with duration-seconds 0 and condition true. A missing
   * display-condition becomes true and a missing selectable becomes false.
   */
  private static void normalizeBoards(
      YamlConfiguration current,
      YamlConfiguration normalized,
      long defaultInterval
  ) {
    ConfigurationSection scoreboards = current.getConfigurationSection("scoreboards");
    if (scoreboards == null) {
      return;
    }
    normalized.set("scoreboards", null);

    for (String boardId : scoreboards.getKeys(false)) {
      String path = "scoreboards." + boardId;
      ConfigurationSection board = current.getConfigurationSection(path);
      if (board != null) {
        copySection(board, normalized, path);
      }

      Object title = current.get(path + ".title");
      if (!(title instanceof ConfigurationSection)) {
        normalized.set(path + ".title", null);
        normalized.set(
            path + ".title.text",
            repair(String.valueOf(title == null ? "VScoreboard" : title))
        );
        normalized.set(path + ".title.refresh-ticks", defaultInterval);
      }

      if (!current.contains(path + ".pages")) {
        List<?> lines = current.getList(path + ".lines");
        normalized.set(path + ".lines", null);
        normalized.set(path + ".pages.default.duration-seconds", 0);
        normalized.set(path + ".pages.default.condition", "true");
        normalized.set(
            path + ".pages.default.lines",
            lines == null ? List.of() : deepRepair(lines)
        );
      }
      if (!current.contains(path + ".display-condition")) {
        normalized.set(path + ".display-condition", "true");
      }
      if (!current.contains(path + ".selectable")) {
        normalized.set(path + ".selectable", false);
      }
    }
  }

  /**
   * Recurses through nested sections and sets each leaf at its dotted path, so keys already in
   * target but absent from source survive. An empty targetPath writes at the top level.
   */
  private static void copySection(
      ConfigurationSection source,
      YamlConfiguration target,
      String targetPath
  ) {
    for (String key : source.getKeys(false)) {
      String path = targetPath.isEmpty() ? key : targetPath + "." + key;
      copyValue(source.get(key), target, path);
    }
  }

  private static void copyValue(
      Object value,
      YamlConfiguration target,
      String path
  ) {
    if (value instanceof ConfigurationSection section) {
      copySection(section, target, path);
    } else {
      target.set(path, deepRepair(value));
    }
  }


  /**
   * Rebuilds lists and maps with every string repaired and map keys turned into strings; other
   * values pass through unchanged.
   */
  private static Object deepRepair(Object value) {
    if (value instanceof String string) {
      return repair(string);
    }
    if (value instanceof List<?> list) {
      List<Object> repaired = new ArrayList<>(list.size());
      for (Object element : list) {
        repaired.add(deepRepair(element));
      }
      return repaired;
    }
    if (value instanceof Map<?, ?> map) {
      Map<String, Object> repaired = new LinkedHashMap<>();
      map.forEach((key, element) ->
          repaired.put(String.valueOf(key), deepRepair(element))
      );
      return repaired;
    }
    return value;
  }

  /**
   * Replaces fixed character sequences with single characters, and null gives empty text. Order
   * matters: the first pattern ends with the second, so it has to be replaced first.
   */
  private static String repair(String value) {
    return value == null
        ? ""
        : value
        .replace("\u00c3\u201a\u00c2\u00bb", "\u00bb")
        .replace("\u00c2\u00bb", "\u00bb")
        .replace("\u00c3\u0192\u00c2\u00a4", "\u00e4")
        .replace("\u00c3\u0192\u00c2\u00b6", "\u00f6")
        .replace("\u00c3\u0192\u00c2\u00bc", "\u00fc")
        .replace("\u00c3\u0192\u00e2\u20ac\u017e", "\u00c4")
        .replace("\u00c3\u0192\u00e2\u20ac\u201c", "\u00d6")
        .replace("\u00c3\u0192\u00c5\u201c", "\u00dc")
        .replace("\u00c3\u0192\u00c5\u00b8", "\u00df")
        .replace("\u00c3\u00a2\u00c5\u00a1\u00c2\u00a0", "\u26a0");
  }

  /**
   * Tries an atomic replace first and falls back to a plain replacing move on any IOException,
   * such as on file systems without atomic moves.
   */
  private static void moveReplacing(File source, File target) throws IOException {
    try {
      Files.move(
          source.toPath(),
          target.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE
      );
    } catch (IOException ignored) {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Names the backup config-v<version>-backup-<time>.yml with version at least 1, adding -1, -2
   * and so on until the name is free.
   */
  private static File uniqueBackup(File original, int version) {
    String base = "config-v" + Math.max(1, version) + "-backup-"
        + LocalDateTime.now().format(BACKUP_TIME);
    File backup = new File(original.getParentFile(), base + ".yml");
    for (int index = 1; backup.exists(); index++) {
      backup = new File(original.getParentFile(), base + "-" + index + ".yml");
    }
    return backup;
  }

  private static File uniqueNamedBackup(File directory, String prefix) {
    String base = prefix + LocalDateTime.now().format(BACKUP_TIME);
    File backup = new File(directory, base + ".yml");
    for (int index = 1; backup.exists(); index++) {
      backup = new File(directory, base + "-" + index + ".yml");
    }
    return backup;
  }

  private static void closeQuietly(InputStream input) {
    if (input == null) {
      return;
    }
    try {
      input.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Null entries and close errors are ignored so cleanup does not replace the failure being
   * reported.
   */
  private static void closeDefaults(Map<String, InputStream> defaults) {
    defaults.values().forEach(stream -> {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
        }
      }
    });
  }

  private static void deleteQuietly(File file) {
    try {
      Files.deleteIfExists(file.toPath());
    } catch (IOException ignored) {
    }
  }

}
