package de.telratec.scoreboard;

/**
 * Editor switch and backup limit. Record equality compares both components.
 */
record EditorSettings(boolean enabled, int backupLimit) {

}
