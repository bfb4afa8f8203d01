/*
 * Drives a GLSurfaceView by drawing a Stage through a RenderCache each frame, with textures held
 * by a TextureManager and frame pacing up to a set fps. The GL callbacks run in order:
 * onSurfaceCreated records the GL thread and makes the stage once, the first onSurfaceChanged
 * after it rebuilds GL-side state, and each onDrawFrame runs queued callbacks around render().
 * While the app is paused, a wait timer is started, and once it ticks, frames dispatch
 * onPausedRender instead of drawing. After dispose() the texture manager and render cache are
 * null, so later texture or render calls fail.
 */
package rs.lib.pixi;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.D;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.IThreadController;
import rs.lib.util.Timer;

public class PixiRenderer implements GLSurfaceView.Renderer {

    private static final Boolean PAUSED_RENDER_HUNTING = false;
    private static final int DEFAULT_FPS = 50;

    private final AbstractGLThreadController myThreadController;
    private RenderCache myRenderCache;
    private TextureManager myTextureManager;
    private int myFps;
    private long myFrameMs;
    private int myWidth;
    private int myHeight;

    public Stage stage;
    /**
     * Orthographic projection written by resize() and passed to the render cache on every frame.
     */
    private final float[] myProjMatrix = Util.createMat4x4();
    /**
     * Hash codes of custom renderables whose doInit has run; cleared by invalidate() so they are
     * set up again in a new GL context.
     */
    private final Vector<Integer> myRenderables = new Vector<>();
    private long myLastTime = 0;
    /**
     * Milliseconds summed since the last fps sample; reset when it reaches 1000.
     */
    private int myTimer = 0;
    private int myFrameCount = 0;
    private int myMeasuredFps = 0;
    /**
     * Set on every surface creation so that only the first onSurfaceChanged after it rebuilds the
     * render cache and dispatches the created signal.
     */
    private boolean mySurfaceChangedAfterCreateWaiting = true;
    private Timer myWaitPausedRenderTimer;
    private long myDebugLastSoundStart = -1;

    public Signal onSurfaceCreated = new Signal();
    public Signal onPausedRender = new Signal();

    public Runnable onDrawFrameCallback = null;

    /**
     * One-shot tasks run on the GL thread just before or just after the next drawn frame, then
     * removed.
     */
    public ArrayList<Runnable> beforeDrawCalls = new ArrayList<Runnable>();
    public ArrayList<Runnable> afterDrawCalls = new ArrayList<Runnable>();

    public boolean myIsAppPaused = false;
    /**
     * Set by the wait timer's tick; while true, frames dispatch onPausedRender and skip drawing
     * until onAppPauseChange(false).
     */
    public boolean myNotifyOnPausedRender = false;

    private boolean myIsDisposed = false;
    public boolean keepBitmapsInMemory = true;

    public PixiRenderer(AbstractGLThreadController threadController) {
        myThreadController = threadController;

        myRenderCache = new RenderCache(this);
        myTextureManager = new TextureManager(this);
        myWaitPausedRenderTimer = new Timer(2000, 1);
        myWaitPausedRenderTimer.onTick.add(onDebugWaitStopTick);

        setFps(DEFAULT_FPS);
    }

    public void dispose() {
        myIsDisposed = true;

        myWaitPausedRenderTimer.onTick.remove(onDebugWaitStopTick);
        myWaitPausedRenderTimer = null;

        if (stage != null) {
            stage.dispose();
            stage = null;
        }

        myRenderCache.dispose();
        myRenderCache = null;

        myTextureManager.dispose();
        myTextureManager = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Only the first surface creation records the GL thread, and the stage is kept across
        // later surface recreations.
        if (myThreadController.getThread() == null) myThreadController.setThread(Thread.currentThread());
        if (stage == null) {
            stage = new Stage(this);
        }
        mySurfaceChangedAfterCreateWaiting = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mySurfaceChangedAfterCreateWaiting) {
            mySurfaceChangedAfterCreateWaiting = false;

            // A new surface means the old GL objects are gone, so textures and initialized
            // renderables are reset and a fresh render cache is built before the size is set.
            invalidate();

            if (myRenderCache != null) {
                myRenderCache.dispose();
            }
            myRenderCache = new RenderCache(this);

            resize(width, height);

            // Listeners get the created event after resize(), so getWidth() and getHeight()
            // already hold the new size, but before the stage is resized.
            onSurfaceCreated.dispatch(new Event("created"));

            stage.setSize(width, height);
        }
        else {
            resize(width, height);
            stage.setSize(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (myThreadController.isDisposing()) return;
        // The first frame drawn while paused starts the wait timer; a timer that is still running
        // is not restarted.
        if (myIsAppPaused && !myNotifyOnPausedRender && !myWaitPausedRenderTimer.isRunning()) {
            myWaitPausedRenderTimer.reset();
            myWaitPausedRenderTimer.start();
        }
        if (myWaitPausedRenderTimer.isRunning()) {

        }

        if (myNotifyOnPausedRender) {
            if (PAUSED_RENDER_HUNTING && D.debug) {
                long now = System.currentTimeMillis();
                if (myDebugLastSoundStart == -1 || now - myDebugLastSoundStart > 1000) {
                    myDebugLastSoundStart = now;
                    if (mySevereSoundPool == null) {
                        mySevereSoundPool = new RsSoundPool(mySoundManager);
                    }
                    mySoundManager.setVolume(0.5f);
                    mySevereSoundPool.startSound("yolib/horse_snort-03");
                }
            }
            onPausedRender.dispatch(null);
        }
        else {
            // Only the n tasks present now are run and then removed, so a task added while the
            // loop runs stays queued for the next frame.
            int n = beforeDrawCalls.size();
            if (n != 0) {
                for (int i = 0; i < n; i++) {
                    beforeDrawCalls.get(i).run();
                }

                beforeDrawCalls.subList(0, n).clear();
            }

            render(stage);

            n = afterDrawCalls.size();
            if (n != 0) {
                for (int i = 0; i < n; i++) {
                    afterDrawCalls.get(i).run();
                }

                afterDrawCalls.subList(0, n).clear();
            }

            if (onDrawFrameCallback != null) onDrawFrameCallback.run();
        }
    }

    /**
     * The texture calls below hand off to the TextureManager; only the two-argument path overload
     * checks for a disposed renderer and throws a message naming it.
     */
    public boolean bindTexture(BaseTexture texture, int unit) {
        return myTextureManager.bindTexture(texture, unit);
    }

    public BaseTexture createTexture() {
        return myTextureManager.createTexture();
    }

    public BaseTexture createTexture(String path) {
        return myTextureManager.createTexture(path, true);
    }

    public BaseTexture createTexture(String path, boolean keepInMemory) {
        if (myTextureManager == null) {
            throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + myIsDisposed);
        }
        return myTextureManager.createTexture(path, keepInMemory);
    }

    public BaseTexture createTexture(PixelBuffer pixelBuffer) {
        return myTextureManager.createTexture(pixelBuffer);
    }

    public BaseTexture createTexture(Bitmap bitmap) {
        return myTextureManager.createTexture(bitmap);
    }

    /**
     * Nothing changes when the size matches the last one. Read as column-major, the matrix maps
     * pixel x 0..width to -1..1 and y 0..height to 1..-1, so y grows downward; for width 800,
     * x=400 gives 2/800*400-1 = 0.
     */
    public void resize(int width, int height) {
        if (myWidth != width || myHeight != height) {
            myWidth = width;
            myHeight = height;
            myProjMatrix[0] = 2.0f / myWidth;
            myProjMatrix[5] = -2.0f / myHeight;
            myProjMatrix[12] = -1.0f;
            myProjMatrix[13] = 1.0f;
        }
    }

    /**
     * Texture updates and transforms are brought up to date before drawing; after the draw the
     * thread sleeps off what is left of the frame time, e.g. at 50 fps (20 ms) a frame done 12 ms
     * after the last one sleeps 8 ms. The first call only records the time.
     */
    public void render(final Stage stage) {
        myTextureManager.update();
        stage.updateTransform();
        GLES20.glViewport(0, 0, myWidth, myHeight);

        myRenderCache.render(stage, myProjMatrix);

        long now = System.currentTimeMillis();

        if (myLastTime == 0) {
            myLastTime = now;
        }
        else {
            long dt = now - myLastTime;
            if (dt < myFrameMs) {
                try {
                    java.lang.Thread.sleep(myFrameMs - dt);
                    now = System.currentTimeMillis();
                    dt = now - myLastTime;
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            myLastTime = now;
            myTimer += dt;

            // Once a second of frame time has gathered, the frames counted in it become the
            // measured fps.
            if (myTimer >= 1000) {
                myMeasuredFps = myFrameCount;
                myFrameCount = 0;
                myTimer = 0;
            }
            ++myFrameCount;
        }

        // The thread controller is ticked once per drawn frame, after pacing.
        myThreadController.tick();
    }

    public int getMeasuredFps() {
        return myMeasuredFps;
    }

    public int getDrawCount() {
        return myRenderCache.getDrawCount();
    }

    public int getTotalQuadCount() {
        return myRenderCache.getTotalQuadCount();
    }

    public int getWidth() {
        return myWidth;
    }

    public int getHeight() {
        return myHeight;
    }

    public boolean isRenderableInitialized(CustomRenderable renderable) {
        return myRenderables.contains(renderable.hashCode());
    }

    public void initializeRenderable(CustomRenderable renderable) {
        myRenderables.add(renderable.hashCode());
        renderable.doInit();
    }

    public void onCustomRenderableDispose(CustomRenderable renderable) {
        myRenderables.removeElement(renderable.hashCode());
    }

    public void invalidate() {
        myTextureManager.invalidateTextures();
        myRenderables.clear();
    }

    /**
     * Frame time is 1000/fps truncated, e.g. 50 gives 20 ms and 60 gives 16 ms.
     */
    public void setFps(int value) {
        if (myFps != value) {
            myFps = value;
            myFrameMs = (long)(1000f / myFps);
        }
    }

    public int getFps() {
        return myFps;
    }

    /**
     * Resuming clears the paused-render state and stops the wait timer; pausing only sets the
     * flag, and the timer starts on the next frame.
     */
    public void onAppPauseChange(boolean isPaused) {
        if (!isPaused) {
            myNotifyOnPausedRender = false;
            myWaitPausedRenderTimer.stop();
        }

        myIsAppPaused = isPaused;
    }

    public double getConsumedGpuMb() {
        return myTextureManager.consumedGpuMb;
    }

    public TextureManager getTextureManager() {
        return myTextureManager;
    }

    public IThreadController getThreadController() {
        return myThreadController;
    }

    private EventListener onDebugWaitStopTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            myNotifyOnPausedRender = true;
        }
    };

    private RsSoundManager mySoundManager;
    private RsSoundPool mySevereSoundPool;

    public void setDebugSoundManager(RsSoundManager soundManager) {
        mySoundManager = soundManager;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

}
