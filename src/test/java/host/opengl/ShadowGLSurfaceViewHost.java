/*
 * Routes GLSurfaceView's rendering entry points under Robolectric to a per-view GLSurfaceViewHost.
 * Each @Implementation method replaces the real view method and forwards to the host, which is
 * created lazily on first use. Surface callbacks pass on only the size and drop the holder and
 * format. Detaching notifies the host first and then runs the real onDetachedFromWindow through a
 * reflector, so the platform's own detach work still happens.
 */
package host.opengl;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Hands every GLSurfaceView's renderer and GL-thread calls to the renderer stand-in, GLSurfaceViewHost (stubs/),
 * for the app and the tests (registered in robolectric.properties). The host's thread ends with the run.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewHost extends ShadowGLSurfaceView {
    /**
     * The real view behind this shadow, injected by Robolectric and handed to the host.
     */
    @RealObject
    private GLSurfaceView myView;
    /**
     * Made on the first call to host(), one per shadowed view.
     */
    private GLSurfaceViewHost myHost;

    /**
     * Synchronized so that concurrent first calls create a single host.
     */
    @SuppressWarnings("deprecation") // the field, unlike getApplication(), never makes an application
    private synchronized GLSurfaceViewHost host() {
        if (myHost == null) {
            // Captured once. The lambda compares it with the current
            // RuntimeEnvironment.application, so the host can tell when the run that created it
            // has been replaced by another.
            final Application application = RuntimeEnvironment.getApplication();
            myHost = new GLSurfaceViewHost(myView, () -> RuntimeEnvironment.application == application);
        }
        return myHost;
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        host().setRenderer(renderer);
    }

    /** The renderer that the view was given. */
    public GLSurfaceView.Renderer getRenderer() {
        return host().getRenderer();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        host().queueEvent(r);
    }

    @Implementation
    protected void requestRender() {
        host().requestRender();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        host().setRenderMode(renderMode);
    }

    @Implementation
    protected int getRenderMode() {
        return host().getRenderMode();
    }

    @Override
    @Implementation
    protected void onPause() {
        host().onPause();
    }

    @Override
    @Implementation
    protected void onResume() {
        host().onResume();
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        host().surfaceCreated();
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        host().surfaceChanged(width, height);
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        host().surfaceDestroyed();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        host().detached();
        // @Direct calls the real GLSurfaceView method rather than this shadow, so the call does
        // not recurse back here.
        reflector(GLSurfaceViewReflector.class, myView).onDetachedFromWindow();
    }

    /**
     * Reflector interface whose only use is to reach the real onDetachedFromWindow past the
     * shadow.
     */
    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
