/*
 * A tappable postbox whose flag swings between lowered and raised. A tap plays a sound, flips
 * myIsFlagRaised and sets a target angle. validateTicking then registers the tick listener, which
 * moves the flag toward that target each frame and unregisters itself when the target is reached.
 * The body, flag and optional snow children are found on attach and recoloured whenever the stage
 * light changes.
 */
package yo.lib.landscape.americana.firstLine;

import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class Postbox extends LandscapePart {
    private DisplayObject myBody;
    private DisplayObject myFlag;
    private DisplayObject mySnow;

    private TapListener.Handler onTap = new TapListener.Handler() {
        public void handle(RsMotionEvent e) {
            makeTapSound();
            myIsFlagRaised = !myIsFlagRaised;
            // A raised flag sits at 0 and a lowered one at -π/2, matching the rotation doAttach
            // sets. A tap during motion only changes the target, and the running tick turns the
            // flag around.
            myTargetFlagRotation = myIsFlagRaised ? 0 : -(float) Math.PI / 2;
            validateTicking();
        }
    };

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // At π/1000 radians per millisecond, a quarter turn of π/2 takes 500 ms; a 16 ms frame
            // moves about 0.05 radians.
            float speed = stageModel.ticker.lastDeltaMs * myFlagRotationSpeed;
            if (myTargetFlagRotation < myFlag.getRotation()) {
                speed = -speed;
            }
            // The rotation is done when the next step would reach or pass the target in the
            // direction of travel. For example, rising from -0.03 toward 0 with a step of 0.05
            // gives 0.02 > 0, so the flag snaps to 0 and the listener is removed.
            boolean rotationCompleted = speed > 0 == myFlag.getRotation() + speed > myTargetFlagRotation;
            if (rotationCompleted) {
                myFlag.setRotation(myTargetFlagRotation);
                stageModel.ticker.onTick.remove(tick);
                myIsTicking = false;
            } else {
                myFlag.setRotation(myFlag.getRotation() + speed);
            }
        }
    };
    
    private float[] colorVector = CtvUtil.createVector();
    private boolean myIsFlagRaised = false;
    private float myTargetFlagRotation = 0;
    private boolean myIsTicking = false;
    private float myFlagRotationSpeed = (float)Math.PI/1000;
    private Point myTempPoint = new Point();
    private TapListener myTapListener = new TapListener();

    public Postbox (String name, float distance) {
        super(name);
        myDistance = distance;
    }

    @Override
    protected void doAttach() {
        myBody = getContentDob().getChildByName("body");
        mySnow = null;
        mySnow = getContentDob().getChildByName("snow");
        myFlag = getContentDob().getChildByName("flag");
        // The flag is placed to agree with myIsFlagRaised.
        myFlag.setRotation(myIsFlagRaised ? 0 : -(float)Math.PI/2);
        updateLight();
        getContentDob().setInteractive(true);
        myTapListener.add(getContentDob(), onTap);
    }

    @Override
    protected void doDetach () {
        if (myIsTicking) {
            stageModel.ticker.onTick.remove(tick);
            myIsTicking = false;
        }
        myTapListener.remove();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            updateLight();
        }
    }

    private void updateLight () {
        stageModel.findColorTransform(colorVector, myDistance);
        myBody.setColorTransform(colorVector);
        myFlag.setColorTransform(colorVector);
        // The snow child is optional; body and flag are required by this method.
        if (mySnow != null) {
            stageModel.findColorTransform(colorVector, myDistance, "snow");
            mySnow.setColorTransform(colorVector);
        }
    }

    private void validateTicking () {
        // Ticking is needed only while the flag is away from its target. The registration changes
        // only when myIsTicking disagrees, so repeated taps during motion do not add the listener
        // again.
        boolean shouldTick = myFlag.getRotation() != myTargetFlagRotation;
        if (myIsTicking != shouldTick) {
            myIsTicking = shouldTick;
            if (!shouldTick) {
                stageModel.ticker.onTick.remove(tick);
            } else {
                stageModel.ticker.onTick.add(tick);
            }
        }
    }

    private void makeTapSound() {
        Landscape landscape = getLandscape();
        RsSoundPool sp = landscape.getYoStage().getSoundPool();
        if (sp == null) return;
        String fileName = "yolib/" + "light_switch_1";
        RsSoundPool.Sound s = sp.requestSound(fileName);
        myTempPoint.x = 0;
        Point p = DisplayUtil.localToGlobal(getContentDob(), myTempPoint);
        // The postbox's local origin is mapped into landscape space. The x position divided by the
        // width, times 2, minus 1 maps 0 to width onto -1 to 1; for example, a quarter of the
        // width gives -0.5.
        s.pan =  Math.min(1f, Math.max(-1f, DisplayUtil.globalToLocal(getLandscape(), p).x / landscape.getWidth() * 2 - 1));
        s.volume =  Math.min(1f, Math.max(0f, 0.2f));
        s.start();
    }
}
