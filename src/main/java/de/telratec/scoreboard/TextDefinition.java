/*
 * Pairs a line of text with a refresh interval measured in ticks.
 */
package de.telratec.scoreboard;

record TextDefinition(String text, long refreshTicks) {}
