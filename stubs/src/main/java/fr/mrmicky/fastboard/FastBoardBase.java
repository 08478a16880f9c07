// Stand-in for FastBoard's base class. The real one sends Minecraft packets through the server's
// own classes, which no stand-in has; this one keeps the title, lines and scores last sent for each
// player so the stand-in console can print them. The real FastBoard ships in the plugin jar.
package fr.mrmicky.fastboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

public abstract class FastBoardBase<T> {
    private static final Map<UUID, FastBoardBase<?>> SHOWN = new ConcurrentHashMap<>();
    private final Player player;
    private T title;
    private List<T> lines = List.of();
    private List<T> scores = List.of();
    private boolean deleted;

    protected FastBoardBase(Player player) {
        this.player = player;
        SHOWN.put(player.getUniqueId(), this);
    }

    /** Stand-in only: the board currently shown to the player, or null. */
    public static FastBoardBase<?> shown(UUID player) {
        return SHOWN.get(player);
    }

    public Player getPlayer() { return player; }

    public T getTitle() { return title; }

    public List<T> getLines() { return lines; }

    public Optional<T> getScore(int line) { return Optional.ofNullable(scores.get(line)); }

    public boolean isDeleted() { return deleted; }

    public int size() { return lines.size(); }

    public void updateTitle(T title) {
        checkDeleted();
        this.title = title;
    }

    public synchronized void updateLines(Collection<T> lines, Collection<T> scores) {
        checkDeleted();
        if (scores != null && scores.size() != lines.size()) throw new IllegalArgumentException("The size of the scores must match the size of the board");
        this.lines = new ArrayList<>(lines);
        List<T> copy = new ArrayList<>(lines.size());
        if (scores == null) for (int index = 0; index < lines.size(); index++) copy.add(null);
        else copy.addAll(scores);
        this.scores = copy;
    }

    public void delete() {
        checkDeleted();
        deleted = true;
        SHOWN.remove(player.getUniqueId(), this);
    }

    private void checkDeleted() {
        if (deleted) throw new IllegalStateException("This FastBoard is deleted");
    }
}
