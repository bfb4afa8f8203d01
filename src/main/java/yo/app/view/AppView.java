package yo.app.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;

import yo.app.App;
import yo.app.view.phone.AppPhoneScreen;
import yo.app.view.screen.AppScreen;
import yo.lib.stage.YoStage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The main screen's views: the GL view, the wait screen on top of its stage and, after the preload, the screen that
 * holds the landscape and the HUD, sized to the stage. The stage lives on the GL thread.
 */
public class AppView {
	public AppGLSurfaceView glView;
	public WaitScreen waitScreen;
	public AppScreen screen;
	private App myApp;

	private EventListener onStageResize = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Stage stage = getStage();
			screen.setSize(stage.getWidth(), stage.getHeight());
		}
	};

	public AppView(App app) {
		myApp = app;
	}

	/**
	 * GL thread. The screen goes under the wait screen, takes the stage's size and builds its HUD over the yostage.
	 */
	public void afterPreload(YoStage yostage) {
		Stage stage = getStage();
		AppScreen s = new AppPhoneScreen(myApp);
		s.name = "appScreen";
		s.yostage = yostage;
		screen = s;
		stage.addChildAt(s, 0);
		s.setSize(stage.getWidth(), stage.getHeight());
		stage.onResize.add(onStageResize);
		s.afterPreload();
	}

	public void dispose() {
		if (screen != null) {
			Stage stage = getStage();
			if (stage != null) stage.onResize.remove(onStageResize);
			// its parts let go of the stage as they are disposed, then it leaves the stage
			screen.dispose();
			screen = null;
		}
		glView.dispose();
		glView = null;
	}

	/**
	 * Null until the GL surface is created.
	 */
	public Stage getStage() {
		return glView.renderer.stage;
	}

	public PixiRenderer getRenderer() {
		return glView.renderer;
	}
}
