/*
 * Holds one animation's settings: kind, timing, frames or text, layout and pause.
 */
package de.telratec.scoreboard;

import java.util.List;

record AnimationDefinition(
    AnimationType type,
    long intervalTicks,
    List<String> frames,
    String text,
    String style,
    int width,
    String spacer,
    long pauseTicks
) {
}
