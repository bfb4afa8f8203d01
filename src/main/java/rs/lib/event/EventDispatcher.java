/*
 * Keeps one Signal per event type, made on the first addEventListener of that type, so removing or
 * dispatching a type nobody listened to does nothing. A dispatched event keeps a target that is
 * already set, so re-dispatching it elsewhere leaves its first target.
 */
package rs.lib.event;

import java.util.HashMap;

import rs.lib.thread.IThreadController;

/**
 * Listeners by event type. The listener table is transient, so serializable subclasses keep no listeners.
 */
public class EventDispatcher {
    private transient HashMap<String, Signal> mySignals;

    public void addEventListener(String type, EventListener listener) {
        getSignal(type, true).add(listener);
    }

    public void removeEventListener(String type, EventListener listener) {
        Signal signal = getSignal(type, false);
        if (signal != null) signal.remove(listener);
    }

    public void dispatchEvent(Event e) {
        if (e.getTarget() == null) e.setTarget(this);
        Signal signal = getSignal(e.type, false);
        if (signal != null) signal.dispatch(e);
    }

    /**
     * Delivers the event on the given controller's thread.
     */
    public void dispatchEvent(final Event e, IThreadController controller) {
        // With no controller, or when already on its thread, delivery happens now; otherwise the
        // event is queued and delivered later on that thread.
        if (controller == null || controller.getThread() == Thread.currentThread()) {
            dispatchEvent(e);
            return;
        }
        controller.queueEvent(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(e);
            }
        });
    }

    /**
     * Synchronized so that two threads adding at once cannot each create the map or a signal for
     * the same type and lose listeners.
     */
    private synchronized Signal getSignal(String type, boolean create) {
        if (mySignals == null) {
            if (!create) return null;
            mySignals = new HashMap<>();
        }
        Signal signal = mySignals.get(type);
        if (signal == null && create) {
            signal = new Signal();
            mySignals.put(type, signal);
        }
        return signal;
    }
}
