/*
 * Runs a tutorial hint that places a finger image under the temperature indicator, shows a
 * localized caption and pulses the inspector folder's alpha until the inspector fires an action.
 * start registers listeners on the moment, inspector, stage, screen, HUD, indicator and wait
 * screen. Each of them leads to either updateVisible, which shows or hides the hint, or layout,
 * which repositions it. An inspector action calls done, which queues the completion flag and then
 * calls finish. finish, also reached through dispose, removes those listeners, restores full
 * alpha, detaches the visuals and dispatches onFinish.
 */
package yo.app.activity.guide;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;
import rs.lib.time.Moment;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.view.AppView;
import yo.app.view.screen.AppScreen;
import yo.host.model.options.OptionsGeneral;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.screen.wait.WaitScreen;

public class TutorialInspectorTouchController {

    private App myApp;
    private InspectorFolder myInspectorFolder;
    private TemperatureIndicator myIndicator;
    private Timer myTimer;
    private DisplayObjectContainer myFingerImage;
    private RsButton myDescriptionLabel;
    /**
     * Holds Finger's default scale and is multiplied by the DPI scale when the finger image is
     * sized.
     */
    private float mySpriteScale;
    /**
     * Moment, HUD, indicator-expandability and wait-screen changes all lead to updateVisible,
     * because each of them feeds the visibility condition there.
     */
    private EventListener onMomentChange = new EventListener() {
        public void onEvent(Event e) {
            updateVisible();
            return;
        }
    };
	private EventListener onScreenAfterLayout = new EventListener() {
		public void onEvent(Event event) {
            layout();
		}
	};
	

    private EventListener onResize = new EventListener() {
        @Override
        public void onEvent(Event e) {
            layout();
        }
    };

    private EventListener onIndicatorExpandableChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateVisible();
        }
    };


    private EventListener onHudVisibleChange = new EventListener() {
        public void onEvent(Event e) {
            updateVisible();
            return;
        }
    };


    private EventListener onInspectorAction = new EventListener() {
        @Override
        public void onEvent(Event e) {
            done();
        }
    };

    private EventListener onStageResize = new EventListener() {
        @Override
        public void onEvent(Event e) {
            layout();
        }
    };

    private EventListener onWaitScreenVisibleChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateVisible();
        }
    };

    // Pulses the inspector alpha between 0.2 and 1 once per second
    private EventListener tick = new EventListener() {
        // With ms % 1000 = 0, f = 0.5 and alpha = 1.0. At 250, f = 0.25 and alpha = 0.6. At 500, f
        // = 0 and alpha = 0.2, so the pulse dims to its lowest at mid-second and climbs back.
        public void onEvent(Event e) {
            long ms = System.currentTimeMillis();
            float f = Math.abs((float)(ms % 1000)/1000 - 0.5f);
            float a = 0.2f + 0.8f*2*f;
            myInspectorFolder.setAlpha(a);
        }
    };

    /**
     * Dispatched with a null payload as the last step of finish.
     */
    public Signal onFinish = new Signal();

    public TutorialInspectorTouchController(App app) {
        myApp = app;
    }

    public void dispose () {
        finish();
    }

    public void start () {
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        myIndicator = screen.getInspectorFolderController().getTemperatureIndicator();
        // Returning here leaves myTimer null and no listener added, so a later dispose returns at
        // finish's guard without dispatching onFinish.
        if (myIndicator == null) return;
        myApp.getModel().getMomentModel().moment.onChange.add(onMomentChange);
		myInspectorFolder = screen.getInspectorFolderController().getView();
		myInspectorFolder.onAction.add(onInspectorAction);
        myTimer = new Timer(16);
        myTimer.onTick.add(tick);
        myTimer.start();
        show();
    }

    private void show() {
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        Stage stage = view.getStage();
        UiManager um = stage.getUiManager();
        float dpiScale = um.dpiScale;
        mySpriteScale = Finger.getDefaultScale();

        if (myIndicator == null) {
            D.severe("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
            return;
        }

        myFingerImage = myApp.tutorialAtlasTask.getAtlas().createImage("finger");
        // With a pivot Y of 0, the image's top edge sits at the point set in layout, so the finger
        // hangs below the indicator.
        myFingerImage.setPivotX(72);
        myFingerImage.setPivotY(0);
        myFingerImage.setScaleX(mySpriteScale*dpiScale);
        myFingerImage.setScaleY(mySpriteScale*dpiScale);
        stage.addChild(myFingerImage);

        RsButton d = new RsButton();
        d.setAlphaSchemeId("alpha");
        d.setColorSchemeId("color");
        d.setEnabled(false);
        d.fontStyle = um.theme.getMediumFontStyle();
        d.setHudReadConflict(screen.getHudReadConflict());
        myDescriptionLabel = d;
        screen.addChild(d);
        String text = RsLocale.get("Tap the temperature to reveal weather information");
        myDescriptionLabel.setText(text);
        stage.onResize.add(onStageResize);
        // Positions the hint once now; layout returns early if the finger is hidden or the
        // indicator has no parent.
        layout();
        screen.getOnAfterLayout().add(onScreenAfterLayout);
        screen.getHud().onVisibleChange.add(onHudVisibleChange);
        myIndicator.onResize.add(onResize);
        myIndicator.onExpandableChange.add(onIndicatorExpandableChange);
        view.waitScreen.onVisibleChange.add(onWaitScreenVisibleChange);
        // Syncs initial visibility; if the hint starts hidden, this also pauses the timer that
        // start has just begun.
        updateVisible();
    }

    private void updateVisible() {
        if (myFingerImage == null) return;
        Moment moment = myApp.getModel().getMomentModel().moment;
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
        WaitScreen waitScreen = view.waitScreen;
        InspectorFolder inspectorFolder = screen.getInspectorFolderController().getView();
        // The hint shows only while all of these hold: the indicator is expandable, the folder is
        // closed, the HUD is visible and attached, the moment is live and no wait screen is shown.
        boolean isVisible = myIndicator.isExpandable() && !inspectorFolder.isOpen() && screen.getHud().isVisible() && moment.isLive() && screen.getHud().parent != null && !waitScreen.isVisible();
        boolean isCurrentVisible = myFingerImage.isVisible();
        // Work happens only on a transition, so repeated events with an unchanged state do not
        // relayout or toggle the timer.
        if (isCurrentVisible != isVisible) {
            myFingerImage.setVisible(isVisible);
            myDescriptionLabel.setVisible(isVisible);
            layout();
            myTimer.setPlay(isVisible);
            if (!isVisible) {
                // Pausing the timer would otherwise leave the folder at whatever partial alpha the
                // last tick set.
                myInspectorFolder.setAlpha(1);
            }
        }
    }

    private void done () {
        // The option write is queued on the main thread controller, and finish runs right away
        // without waiting for it.
        RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                OptionsGeneral.setTutorialInspectorComplete(true);
            }
        });
        finish();
    }

    private void finish () {
        // myTimer is null when start bailed on a missing indicator, and then none of the listeners
        // below were ever added.
        if (myTimer == null) return;
        myTimer.stop();
        myTimer.onTick.remove(tick);
        myInspectorFolder.setAlpha(1);
        Moment moment = myApp.getModel().getMomentModel().moment;
        myInspectorFolder.onAction.remove(onInspectorAction);
        moment.onChange.remove(onMomentChange);
        AppView view = myApp.getView();
        AppScreen screen = view.screen;
       	Stage stage = view.getStage();
        screen.getOnAfterLayout().remove(onScreenAfterLayout);
        screen.getHud().onVisibleChange.remove(onHudVisibleChange);
        myIndicator.onResize.remove(onResize);
        myIndicator.onExpandableChange.remove(onIndicatorExpandableChange);
        stage.onResize.remove(onStageResize);
        view.waitScreen.onVisibleChange.remove(onWaitScreenVisibleChange);
        if (myFingerImage != null) {
            stage.removeChild(myFingerImage);
            myFingerImage = null;
        }
        if (myDescriptionLabel != null) {
            // The label is detached through its own parent, which is the screen it was added to in
            // show.
            myDescriptionLabel.parent.removeChild(myDescriptionLabel);
            myDescriptionLabel = null;
        }
        onFinish.dispatch(null);
    }

    private void layout() {
        if (!myFingerImage.isVisible() || myIndicator.parent == null) return;
        AppView view = myApp.getView();
        Stage stage = view.getStage();
        AppScreen screen = view.screen;
        float k = stage.getUiManager().dpiScale;
        // Validating first makes the indicator's width and height reflect its current content
        // before they are read.
        myIndicator.validate();
        // The target is the centre of the indicator's bottom edge plus a 4*k gap. For example,
        // x=100, width=80, y=10, height=40 and k=2 give (140, 58) in the indicator's parent
        // coordinates, which are then mapped through global into the finger's parent space.
        Point p = new Point(myIndicator.getX() + myIndicator.getWidth()/2, myIndicator.getY() + myIndicator.getHeight() + 4* k);
        DisplayUtil.localToGlobal(myIndicator.parent, p, p);
        DisplayUtil.globalToLocal(myFingerImage.parent, p, p);
        myFingerImage.setX(p.x);
        myFingerImage.setY(p.y);

        myDescriptionLabel.apply();
        // The max width is the smaller of the stage width minus a 20*k margin and 600*k. With k=2,
        // a 1080-wide stage gives 1040 and a 1600-wide stage gives 1200.
        myDescriptionLabel.getLabel().setMaxWidth((float)Math.min(stage.getWidth() - 20*k, 600*k));
        // Invalidating and applying again makes getWidth below reflect the text rewrapped to the
        // new max width.
        myDescriptionLabel.invalidate();
        myDescriptionLabel.apply();
        int x = (int)(stage.getWidth()/2 - myDescriptionLabel.getWidth()/2);
        int y = (int)(screen.getHud().getHeight() + 50*k);
        // The caption sits 150*k below the HUD's height in total. For example, a HUD height of 200
        // and k=2 give y = 200 + 100 + 200 = 500.
        y += (int)(100*k);

        myDescriptionLabel.setX(x);
        myDescriptionLabel.setY(y);
    }

}
