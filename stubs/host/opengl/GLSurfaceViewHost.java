package host.opengl;

import android.opengl.GLSurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the device's GL surface and renderer thread (GLSurfaceView's GLThread with its EGL surface), which
 * Robolectric does not run. One host serves one GLSurfaceView (ShadowGLSurfaceViewHost, registered in
 * robolectric.properties, hands it the view's setRenderer, queueEvent, requestRender, setRenderMode, onPause and
 * onResume). As on a device: setRenderer starts a GL thread; the view's surface exists while the view is attached to
 * a window with a size, and follows that size; the thread runs queued events in order, then, with a surface and not
 * paused, calls the renderer's onSurfaceCreated (once per thread), onSurfaceChanged (on a new size) and onDrawFrame,
 * continuously or on requestRender; a frame takes at least FRAME_MS, like a swap that waits for the display.
 * Detaching the view ends the thread, attaching it again starts a new one. onPause stops the frames and keeps the
 * surface. A view that draws on a surface not its own (a live wallpaper's GLSurfaceView, whose holder is its engine's)
 * has it between the holder's surfaceCreated and surfaceDestroyed, at the size that surfaceChanged gives; its
 * thread ends with onDetachedFromWindow, as a wallpaper engine calls it when destroyed.
 * GL calls are not made here (GL10 and EGLConfig are null); GLES20 does nothing under Robolectric.
 * The thread also ends when isAlive turns false (the Robolectric run it belongs to is over). A throwable from the
 * renderer ends the thread and is thrown again by awaitFrames.
 */
public class GLSurfaceViewHost {
    public static final long FRAME_MS = 16;
    private static final long WAIT_MS = 100;
    private static final long AWAIT_TIMEOUT_MS = 10000;

    private static final ArrayList<GLSurfaceViewHost> ourRunning = new ArrayList<>();

    private final GLSurfaceView myView;
    private final BooleanSupplier myIsAlive;
    private GLSurfaceView.Renderer myRenderer;
    private final ArrayList<Runnable> myEvents = new ArrayList<>();
    private int myRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean myRenderRequested;
    private boolean myIsPaused;
    private boolean myIsAttached;
    private boolean myHasHolderSurface;
    private int myWidth;
    private int myHeight;
    private GLThread myThread;
    private long myFrameCount;
    private Throwable myFailure;

    public GLSurfaceViewHost(GLSurfaceView view, BooleanSupplier isAlive) {
        myView = view;
        myIsAlive = isAlive;
    }

    /** Main thread, once, as GLSurfaceView.setRenderer. */
    public synchronized void setRenderer(GLSurfaceView.Renderer renderer) {
        if (myRenderer != null) throw new IllegalStateException("setRenderer has already been called for this instance.");
        myRenderer = renderer;
        myIsAttached = myView.isAttachedToWindow();
        myWidth = myView.getWidth();
        myHeight = myView.getHeight();
        myView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onAttached(true);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                onAttached(false);
            }
        });
        myView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                onSize(right - left, bottom - top);
            }
        });
        startThread();
    }

    public synchronized GLSurfaceView.Renderer getRenderer() {
        return myRenderer;
    }

    public synchronized void queueEvent(Runnable runnable) {
        if (runnable == null) throw new IllegalArgumentException("r must not be null");
        myEvents.add(runnable);
        notifyAll();
    }

    public synchronized void requestRender() {
        myRenderRequested = true;
        notifyAll();
    }

    public synchronized void setRenderMode(int renderMode) {
        if (renderMode != GLSurfaceView.RENDERMODE_WHEN_DIRTY && renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            throw new IllegalArgumentException("renderMode");
        }
        myRenderMode = renderMode;
        notifyAll();
    }

    public synchronized int getRenderMode() {
        return myRenderMode;
    }

    public synchronized void onPause() {
        myIsPaused = true;
        notifyAll();
    }

    public synchronized void onResume() {
        myIsPaused = false;
        myRenderRequested = true;
        notifyAll();
    }

    /** Main thread, as GLSurfaceView's SurfaceHolder.Callback: the holder's surface exists. */
    public synchronized void surfaceCreated() {
        myHasHolderSurface = true;
        notifyAll();
    }

    /** Main thread, as GLSurfaceView's SurfaceHolder.Callback: the holder's surface has a new size. */
    public void surfaceChanged(int width, int height) {
        onSize(width, height);
    }

    /** Main thread, as GLSurfaceView's SurfaceHolder.Callback: the holder's surface is gone; the frames stop. */
    public synchronized void surfaceDestroyed() {
        myHasHolderSurface = false;
        notifyAll();
    }

    /** Main thread, as GLSurfaceView.onDetachedFromWindow: the thread ends. */
    public void detached() {
        onAttached(false);
    }

    /**
     * Waits until every running GL thread that has a surface and is not paused has drawn count more frames (events
     * queued before run first); at most 10 s a thread. Throws what a GL thread threw.
     */
    public static void awaitFrames(int count) throws InterruptedException {
        GLSurfaceViewHost[] hosts;
        synchronized (ourRunning) {
            hosts = ourRunning.toArray(new GLSurfaceViewHost[0]);
        }
        for (GLSurfaceViewHost host : hosts) {
            host.await(count);
        }
    }

    private synchronized void await(int count) throws InterruptedException {
        long target = myFrameCount + count;
        long deadline = System.currentTimeMillis() + AWAIT_TIMEOUT_MS;
        while (myFailure == null && myFrameCount < target && myThread != null && hasSurface() && !myIsPaused) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new IllegalStateException("GL thread drew no frame for " + AWAIT_TIMEOUT_MS + " ms");
            wait(left);
        }
        if (myFailure != null) throw new RuntimeException("GL thread failed", myFailure);
    }

    private synchronized void onAttached(boolean attached) {
        myIsAttached = attached;
        notifyAll();
        if (attached) {
            startThread();
            return;
        }
        GLThread thread = myThread;
        if (thread == null) return;
        thread.exit = true;
        myThread = null;
        if (thread == Thread.currentThread()) return;
        boolean interrupted = false;
        while (thread.isAlive()) {
            try {
                wait(WAIT_MS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    private synchronized void onSize(int width, int height) {
        myWidth = width;
        myHeight = height;
        notifyAll();
    }

    private boolean hasSurface() {
        return (myIsAttached || myHasHolderSurface) && myWidth > 0 && myHeight > 0;
    }

    private void startThread() {
        if (myThread != null || myFailure != null || !myIsAlive.getAsBoolean()) return;
        myThread = new GLThread();
        synchronized (ourRunning) {
            ourRunning.add(this);
        }
        myThread.start();
    }

    private class GLThread extends Thread {
        boolean exit;

        GLThread() {
            super("GLThread " + myView.getClass().getSimpleName());
            setDaemon(true);
        }

        @Override
        public void run() {
            GLSurfaceViewHost host = GLSurfaceViewHost.this;
            boolean created = false;
            int width = 0;
            int height = 0;
            long lastFrameMs = 0;
            try {
                while (true) {
                    Runnable event = null;
                    int w;
                    int h;
                    synchronized (host) {
                        while (true) {
                            if (exit || !myIsAlive.getAsBoolean()) return;
                            if (!myEvents.isEmpty()) {
                                event = myEvents.remove(0);
                                break;
                            }
                            if (hasSurface() && !myIsPaused && (myRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY
                                    || myRenderRequested || !created || myWidth != width || myHeight != height)) {
                                myRenderRequested = false;
                                break;
                            }
                            host.wait(WAIT_MS);
                        }
                        w = myWidth;
                        h = myHeight;
                    }
                    if (event != null) {
                        event.run();
                        continue;
                    }
                    long wait = lastFrameMs + FRAME_MS - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    lastFrameMs = System.currentTimeMillis();
                    if (!created) {
                        created = true;
                        myRenderer.onSurfaceCreated(null, null);
                    }
                    if (w != width || h != height) {
                        width = w;
                        height = h;
                        myRenderer.onSurfaceChanged(null, w, h);
                    }
                    myRenderer.onDrawFrame(null);
                    synchronized (host) {
                        myFrameCount++;
                        host.notifyAll();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                synchronized (host) {
                    myFailure = t;
                }
            } finally {
                synchronized (host) {
                    if (myThread == this) myThread = null;
                    host.notifyAll();
                }
                synchronized (ourRunning) {
                    ourRunning.remove(host);
                }
            }
        }
    }
}
