/*
 * Holds one viewer's mutable scoreboard state: the active board and page, any temporary preview
 * with its expiry, takeover pause timing, the last resolved board and rendered output, and caches
 * of rendered text, components and condition results.
 */
package de.telratec.scoreboard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

/** Mutable per-viewer state. */
final class ViewerState {
    String activeBoardId;
    String activePageId;
    long pageStartedAtMillis;
    int pageIndex;
    String previewBoardId;
    String previewPageId;
    long previewExpiresAtMillis;
    long boardResolvedAtMillis;
    BoardDefinition resolvedBoard;
    RenderedBoard lastRendered;
    boolean takeoverPaused;
    long takeoverResumeAtMillis;
    /** Earliest time of the next update. */
    long nextUpdateAtMillis;
    final Map<String, CachedText> textCache = new HashMap<>();
    final Map<String, CachedComponent> componentCache = new HashMap<>();
    final Map<String, CachedCondition> conditionCache = new HashMap<>();

    /**
     * Drops the resolved board, the last render and every cache, and zeroes the resolve and
     * next-update times so the next update rebuilds everything. The active page, preview and
     * takeover fields are kept.
     */
    void invalidate() {
        boardResolvedAtMillis = 0L;
        resolvedBoard = null;
        lastRendered = null;
        nextUpdateAtMillis = 0L;
        textCache.clear();
        componentCache.clear();
        conditionCache.clear();
    }

    record CachedText(String value, long renderedAtMillis) {}

    record CachedComponent(String source, Component value, long renderedAtMillis) {}

    record CachedCondition(boolean value, String error, long evaluatedAtMillis) {}

    record RenderedBoard(Component title, List<Component> lines, List<Component> scores) {}
}
