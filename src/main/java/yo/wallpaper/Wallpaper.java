package yo.wallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import rs.lib.pixi.PixiRenderer;
import rs.lib.sound.RsSoundManager;
import rs.lib.thread.AbstractGLThreadController;
import rs.lib.thread.GLSurfaceViewThreadController;

/**
 * The live wallpaper (the overflow menu's "Set As Wallpaper" names it by string): each engine, the home screen's or
 * the picker's preview, draws a WallpaperController scene on the engine's surface.
 */
public class Wallpaper extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	public class WallpaperEngine extends Engine {
		private WallpaperGLSurfaceView myView;
		private AbstractGLThreadController myThreadController;
		private PixiRenderer myRenderer;
		private RsSoundManager mySoundManager;
		private WallpaperController myController;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			// the view hears the engine's surface through the holder, as a GLSurfaceView hears its own
			myView = new WallpaperGLSurfaceView();
			myThreadController = new GLSurfaceViewThreadController(myView);
			// before setRenderer, which fixes the EGL context version of the GL thread
			myView.setEGLContextClientVersion(2);
			myRenderer = new PixiRenderer(myThreadController);
			mySoundManager = new RsSoundManager(Wallpaper.this, "sound");
			myController = new WallpaperController(Wallpaper.this, myRenderer, myThreadController, mySoundManager);
			myView.setRenderer(myRenderer);
			myView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		@Override
		public void onDestroy() {
			myThreadController.setDisposing(true);
			myView.onDestroy();
			myController.dispose();
			myController = null;
			myThreadController.dispose();
			myRenderer.dispose();
			mySoundManager.dispose();
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) myView.onResume();
			else myView.onPause();
			myRenderer.onAppPauseChange(!visible);
			myController.setVisible(visible);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			myController.setXOffset(xOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			myController.onTouchEvent(event);
		}

		/**
		 * A GL view without a window of its own: its surface is the engine's.
		 */
		private class WallpaperGLSurfaceView extends GLSurfaceView {

			WallpaperGLSurfaceView() {
				super(Wallpaper.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			/**
			 * Ends the GL thread, as leaving a window would.
			 */
			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}
	}
}
