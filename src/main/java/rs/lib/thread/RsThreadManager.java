package rs.lib.thread;

import java.util.HashMap;

/**
 * The thread controller of each thread that has one.
 */
public class RsThreadManager {
    private static final HashMap<Thread, IThreadController> ourControllers = new HashMap<>();

    public static synchronized void registerThreadController(IThreadController controller) {
        ourControllers.put(controller.getThread(), controller);
    }

    public static synchronized void unregisterThreadController(IThreadController controller) {
        if (ourControllers.get(controller.getThread()) == controller) ourControllers.remove(controller.getThread());
    }

    /** Null when the current thread has no controller. */
    public static synchronized IThreadController getCurrentThreadController() {
        return ourControllers.get(Thread.currentThread());
    }
}
