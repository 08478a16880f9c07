/*
 * Lists the three kinds of animation a definition can take.
 */
package de.telratec.scoreboard;

enum AnimationType {FRAMES, SCROLL, TYPEWRITER}
