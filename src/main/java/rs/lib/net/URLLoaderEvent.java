package rs.lib.net;

import rs.lib.event.Event;

/**
 * Event of a URLLoader: "onLoaderStart", "onLoaderProgress" (bytes loaded so far and the declared
 * total), "onLoaderComplete" and "onLoaderIOError" (with the error).
 */
public class URLLoaderEvent extends Event {
    public Exception error;
    public int bytesLoaded;
    public int bytesTotal;

    public URLLoaderEvent(String type) {
        super(type);
    }

    public URLLoaderEvent(String type, Exception error) {
        super(type);
        this.error = error;
    }

    public URLLoaderEvent(String type, int bytesLoaded, int bytesTotal) {
        super(type);
        this.bytesLoaded = bytesLoaded;
        this.bytesTotal = bytesTotal;
    }
}
