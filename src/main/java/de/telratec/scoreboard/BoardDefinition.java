/*
 * Holds one scoreboard: id, title, display rules, permission, score numbering and pages.
 */
package de.telratec.scoreboard;

import java.util.List;

record BoardDefinition(
    String id,
    TextDefinition title,
    String displayCondition,
    boolean selectable,
    String permission,
    ScoreNumberMode scoreNumbers,
    List<PageDefinition> pages
) {
}
