package de.telratec.scoreboard;

/**
 * One board line. score and condition are kept as unparsed strings.
 */
record LineDefinition(
    String id,
    String text,
    String score,
    String condition,
    long refreshTicks
) {
}
