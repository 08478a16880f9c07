// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.entity;

import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity {
    boolean isOnline();

    int getPing();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);
}
