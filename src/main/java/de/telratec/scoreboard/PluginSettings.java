/*
 * Groups the parsed plugin configuration in one record: tick intervals, change-only updates, time
 * and date formats, disabled worlds, nested settings groups, and animations, bars, boards and
 * messages keyed by name.
 */
package de.telratec.scoreboard;

import java.util.Map;
import java.util.Set;

record PluginSettings(
    String prefix,
    long schedulerIntervalTicks,
    long conditionRefreshTicks,
    long defaultTextRefreshTicks,
    boolean updateOnlyWhenChanged,
    String timeFormat,
    String dateFormat,
    Set<String> disabledWorlds,
    TakeoverSettings takeover,
    EditorSettings editor,
    SpriteSettings sprites,
    UpdateSettings update,
    Map<String, AnimationDefinition> animations,
    Map<String, BarDefinition> bars,
    Map<String, BoardDefinition> boards,
    Map<String, String> messages
) {
}
