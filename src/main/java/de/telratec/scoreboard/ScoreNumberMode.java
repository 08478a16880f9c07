/*
 * Three ways to show score numbers: hidden, configured or shown.
 */
package de.telratec.scoreboard;

enum ScoreNumberMode {
    HIDDEN,
    CONFIGURED,
    SHOWN
}
