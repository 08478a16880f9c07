/*
 * Page data: id, duration in ticks, a condition string and its lines.
 */
package de.telratec.scoreboard;

import java.util.List;

record PageDefinition(String id, long durationTicks, String condition, List<LineDefinition> lines) {
}
