package rs.lib.thread;

import android.opengl.GLSurfaceView;

/**
 * The GL thread of a GLSurfaceView. Queued work goes to the view's own queue, which its GL thread empties in order
 * between frames; every controller made for the same view therefore shares one queue, whichever of them the
 * renderer ticks.
 */
public class GLSurfaceViewThreadController extends AbstractGLThreadController {
    private volatile GLSurfaceView myView;

    public GLSurfaceViewThreadController(GLSurfaceView view) {
        myView = view;
    }

    @Override
    public void queueEvent(final Runnable runnable) {
        GLSurfaceView view = myView;
        if (view == null) return;
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (!isDisposed()) runnable.run();
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        myView = null;
    }
}
