/*
 * Ends any scene that needs no scripted steps: each doTick calls finish() once the time since
 * myStartMs exceeds the lifetime given to the constructor.
 */
package yo.app.videoCapture;

public class StillScript extends VideoCaptureScript {

    private long myLifeTimeMs = 1000;

    public StillScript(VideoCaptureController host, long lifeTime) {
        super(host);
        myHost = host;
        myLifeTimeMs = lifeTime;
    }

    @Override
    protected void doTick(float deltaMs) {

        long tickMs = System.currentTimeMillis();
        // The test is strictly greater, so with a lifetime of 1000 the scene ends on the first
        // tick more than 1000 ms after myStartMs.
        if (tickMs - myStartMs > myLifeTimeMs) {
            finish();
        }
    }
}
