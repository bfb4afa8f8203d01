package yo.app.view;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.GLSurfaceViewThreadController;

import yo.app.App;

/**
 * The main screen's GL view: it drives a PixiRenderer continuously, re-raises the renderer's surface-created event
 * through its own signal and hands the touches to the renderer's stage on the GL thread. onTouch tells of every
 * touch on the main thread, before the stage hears it.
 */
public class AppGLSurfaceView extends GLSurfaceView {
	public Signal onSurfaceCreated = new Signal();
	public Signal onTouch = new Signal();
	public boolean isSurfaceCreated = false;
	public PixiRenderer renderer;
	private AbstractGLThreadController myThreadController;

	private EventListener onRendererSurfaceCreated = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// set before the dispatch, so that listeners already see the surface as created
			isSurfaceCreated = true;
			onSurfaceCreated.dispatch(new Event("created"));
		}
	};

	public AppGLSurfaceView(App app) {
		super(app.getContext());
		myThreadController = new GLSurfaceViewThreadController(this);
		// before setRenderer, which fixes the EGL context version of the GL thread
		setEGLContextClientVersion(2);
		renderer = new PixiRenderer(myThreadController);
		renderer.onSurfaceCreated.add(onRendererSurfaceCreated);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onTouch.dispatch(null);
		// the platform recycles the event once this returns, the GL thread gets a copy
		final MotionEvent copy = MotionEvent.obtain(event);
		final long timestamp = event.getEventTime();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Stage stage = renderer.stage;
				if (stage != null) stage.onTouchEvent(copy, timestamp);
				copy.recycle();
			}
		});
		return true;
	}

	public AbstractGLThreadController getThreadController() {
		return myThreadController;
	}

	/**
	 * Stops the thread controller before disposing the renderer it was handed.
	 */
	public void dispose() {
		renderer.onSurfaceCreated.remove(onRendererSurfaceCreated);
		myThreadController.dispose();
		renderer.dispose();
	}
}
