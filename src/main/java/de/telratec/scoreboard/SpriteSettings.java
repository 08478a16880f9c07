/*
 * Holds the sprite switch and the fallback markup for unsupported servers.
 */
package de.telratec.scoreboard;

record SpriteSettings(boolean enabled, String unsupportedFallback) {
}
