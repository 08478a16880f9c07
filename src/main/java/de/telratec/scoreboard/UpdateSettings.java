package de.telratec.scoreboard;

/** Update-check settings. */
record UpdateSettings(boolean enabled, boolean notifyConsole, boolean notifyPlayers,
        long checkIntervalHours, String apiUrl, String downloadUrl) {}
