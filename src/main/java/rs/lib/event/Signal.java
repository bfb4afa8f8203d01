package rs.lib.event;

import java.util.ArrayList;

/**
 * Delivers events to its listeners at once, on the caller's thread, in the order they were added. Listeners may add
 * or remove listeners while an event is delivered: each dispatch works on a snapshot.
 */
public class Signal {
    private final ArrayList<EventListener> myListeners = new ArrayList<>();

    public synchronized void add(EventListener listener) {
        myListeners.add(listener);
    }

    public synchronized void remove(EventListener listener) {
        myListeners.remove(listener);
    }

    public void dispatch(Event e) {
        EventListener[] listeners;
        synchronized (this) {
            listeners = myListeners.toArray(new EventListener[0]);
        }
        for (EventListener listener : listeners) {
            listener.onEvent(e);
        }
    }

    /**
     * A plain object (or null) travels as the target of an event.
     */
    public void dispatch(Object target) {
        if (target instanceof Event) {
            dispatch((Event) target);
            return;
        }
        Event e = new Event("signal");
        e.setTarget(target);
        dispatch(e);
    }
}
