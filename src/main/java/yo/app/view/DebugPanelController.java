/*
 * Shows a debug text panel on the HUD while the debug options ask for it. afterPreload() makes the
 * timer, listens for option changes and applies the current flag. The panel is built on the first
 * request to show it, and each tick rewrites its text through update(). Option changes read the
 * flag on the main thread and queue setVisible() on the GL thread. A null myTimer marks the states
 * before afterPreload() and after dispose().
 */
package yo.app.view;

import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.util.Timer;

import yo.app.App;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.lib.stage.YoStage;

/**
 * Shows, while the debug options ask for it, a panel under the HUD with the renderer's figures (fps, draw calls,
 * quads), the location and the landscape, renewed every UPDATE_MS. GL thread, but for the options' changes, which
 * come on the main thread.
 */
public class DebugPanelController {
	private static final long UPDATE_MS = 1000;

	private App myApp;
	private RsButton myView;
	private Timer myTimer;

	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The flag is read on the main thread, and only its value crosses to the GL thread.
			final boolean visible = OptionsDebug.isPanelVisible();
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					// A change queued before afterPreload() or after dispose() finds no timer and
					// is dropped.
					if (myTimer != null) setVisible(visible);
				}
			});
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public DebugPanelController(App app) {
		myApp = app;
	}

	public void afterPreload() {
		myTimer = new Timer(UPDATE_MS);
		myTimer.onTick.add(onTick);
		Options.geti().onChange.add(onOptionsChange);
		setVisible(OptionsDebug.isPanelVisible());
	}

	public void dispose() {
		// Before afterPreload() there is nothing to undo.
		if (myTimer == null) return;
		Options.geti().onChange.remove(onOptionsChange);
		myTimer.stop();
		myTimer.onTick.remove(onTick);
		myTimer = null;
	}

	/**
	 * Null until the panel is first shown.
	 */
	public RsControl getView() {
		return myView;
	}

	private void setVisible(boolean visible) {
		// A hide request before the first show creates nothing.
		if (visible && myView == null) {
			myView = new RsButton();
			myView.name = "debugPanel";
			myView.setAlphaSchemeId("alpha");
			myView.setColorSchemeId("color");
			// The button only carries text: it is disabled and takes no touches.
			myView.setEnabled(false);
			myView.setInteractive(false);
			myApp.getView().screen.getHud().addChild(myView);
		}
		if (myView == null) return;
		myView.setVisible(visible);
		if (visible) {
			// Fills the text at once instead of a full UPDATE_MS later.
			update();
			myTimer.start();
		} else {
			myTimer.stop();
		}
		// Marks the screen as needing to be drawn again, so the change in visibility shows.
		myApp.getView().screen.invalidate();
	}

	private void update() {
		PixiRenderer renderer = myApp.getView().getRenderer();
		YoStage yostage = myApp.getView().screen.yostage;
		// With no landscape loaded, the line ends with "landscape=null".
		String text = "fps=" + renderer.getMeasuredFps() + ", draws=" + renderer.getDrawCount() + ", quads=" + renderer.getTotalQuadCount()
				+ "\nlocation=" + myApp.getModel().getLocation().getResolvedId()
				+ ", landscape=" + (yostage.getLandscape() == null ? null : yostage.getLandscape().info.getId());
		myView.setText(text);
	}
}
