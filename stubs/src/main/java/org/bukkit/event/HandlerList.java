// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/**
 * Holds every registered handler of the stand-in server in one list; an event reaches each
 * handler whose parameter type it is an instance of.
 */
public class HandlerList {
    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    public static void unregisterAll(Plugin plugin) {
        REGISTRATIONS.removeIf(registration -> registration.plugin() == plugin);
    }

    public static void unregisterAll(Listener listener) {
        REGISTRATIONS.removeIf(registration -> registration.listener() == listener);
    }

    /** Stand-in only: registers each @EventHandler method of the listener. */
    public static void register(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                REGISTRATIONS.add(new Registration(plugin, listener, method));
            }
        }
    }

    /** Stand-in only: hands the event to every handler that takes its type. */
    public static void dispatch(Event event) {
        for (Registration registration : REGISTRATIONS) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException exception) {
                registration.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getEventName() + " to " + registration.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private record Registration(Plugin plugin, Listener listener, Method method) {}
}
