/*
 * Holds a takeover on/off switch and a resume delay measured in ticks.
 */
package de.telratec.scoreboard;

record TakeoverSettings(boolean enabled, long resumeDelayTicks) {
}
