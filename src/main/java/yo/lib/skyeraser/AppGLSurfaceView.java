/*
 * Wraps a GLSurfaceView that renders continuously through a PixiRenderer on an OpenGL ES 2.0
 * context, with a GLSurfaceViewThreadController handed to the renderer. When the renderer reports
 * its surface, the view sets isSurfaceCreated and re-dispatches a "created" event on its own
 * onSurfaceCreated signal, so listeners need not reach into the renderer. dispose releases the
 * thread controller first, then the renderer.
 */
package yo.lib.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.PixiRenderer;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.GLSurfaceViewThreadController;

public class AppGLSurfaceView extends GLSurfaceView {
    private EventListener onSurfaceCreatedHandler = new EventListener() {
        public void onEvent(Event event) {
            AppGLSurfaceView.this.isSurfaceCreated = true;
            AppGLSurfaceView.this.onSurfaceCreated.dispatch(new Event("created"));
        }
    };
    private boolean myIsPause = false;
    private AbstractGLThreadController myThreadController;
    public boolean isSurfaceCreated;
    public Signal onSurfaceCreated;
    public PixiRenderer renderer;

    public AppGLSurfaceView(Context context, TextView textView) {
        super(context);
        this.onSurfaceCreated = new Signal();
        this.isSurfaceCreated = false;
        this.myThreadController = new GLSurfaceViewThreadController(this);
        // GLSurfaceView requires the client version to be set before setRenderer is called.
        setEGLContextClientVersion(2);
        this.renderer = new PixiRenderer(this.myThreadController);
        // Registered before setRenderer starts the GL thread, so the first surface creation cannot
        // be missed.
        this.renderer.onSurfaceCreated.add(this.onSurfaceCreatedHandler);
        setRenderer(this.renderer);
        // Mode 1 is RENDERMODE_CONTINUOUSLY, so frames are drawn without explicit render requests.
        setRenderMode(1);
    }

    public void onPause() {
        this.myIsPause = true;
        super.onPause();
    }

    public void onResume() {
        if (this.myIsPause) {
            this.myIsPause = false;
        }
        super.onResume();
    }

    public void dispose() {
        this.myThreadController.dispose();
        this.renderer.dispose();
    }
}
