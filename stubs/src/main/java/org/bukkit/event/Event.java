// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    public Event(boolean isAsync) {
    }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();
}
