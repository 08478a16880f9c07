/*
 * Holds a bar's value and maximum text, its length, and its full and empty symbols.
 */
package de.telratec.scoreboard;

record BarDefinition(
    String value,
    String maximum,
    int length,
    String full,
    String empty
) {
}
