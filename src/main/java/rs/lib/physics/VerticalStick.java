package rs.lib.physics;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Stage;
import rs.lib.time.Ticker;

/**
 * Swings a display object (a stem standing on its pivot) as a damped spring: a force (e.g. the
 * wind) bends it, the tension pulls it back upright, the drag calms the swing. It moves with the
 * thread stage's ticker while it plays.
 */
public class VerticalStick {

    /**
     * Steps longer than this are cut, so a stall does not throw the stick about.
     */
    private static final float MAX_STEP_MS = 100;
    private static final float DRAG_STEP_MS = 1000 / 60f;

    private final DisplayObject mySprite;
    private final float myBaseRotation;
    private String myName;
    private float myTensionK = 8;
    private float mySpeedDragFactor = 0.9f;
    private float myForce = 0;
    private float myAngle = 0;
    private float mySpeed = 0;
    private boolean myIsPlay = false;
    private Ticker myTicker;

    public VerticalStick(DisplayObject sprite) {
        mySprite = sprite;
        myBaseRotation = sprite.getRotation();
    }

    public void dispose() {
        setPlay(false);
        reset();
    }

    public DisplayObject getSprite() {
        return mySprite;
    }

    public void setName(String value) {
        myName = value;
    }

    /**
     * How hard the stick pulls back, per radian of bend.
     */
    public void setTensionK(float value) {
        myTensionK = value;
    }

    /**
     * The part of the swing speed kept every 1/60 s.
     */
    public void setSpeedDragFactor(float value) {
        mySpeedDragFactor = value;
    }

    public void setForce(float value) {
        myForce = value;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        if (value) {
            Stage stage = Stage.getThreadInstance();
            myTicker = stage != null ? stage.getTicker() : null;
            if (myTicker != null) myTicker.onTick.add(onTick);
        }
        else if (myTicker != null) {
            myTicker.onTick.remove(onTick);
            myTicker = null;
        }
    }

    /**
     * Stands the stick upright and still.
     */
    public void reset() {
        myAngle = 0;
        mySpeed = 0;
        mySprite.setRotation(myBaseRotation);
    }

    private void tick(float deltaMs) {
        float ms = Math.min(deltaMs, MAX_STEP_MS);
        float dt = ms / 1000;
        float acceleration = myForce - myTensionK * myAngle;
        mySpeed += acceleration * dt;
        mySpeed *= (float) Math.pow(mySpeedDragFactor, ms / DRAG_STEP_MS);
        myAngle += mySpeed * dt;
        mySprite.setRotation(myBaseRotation + myAngle);
    }

    @Override
    public String toString() {
        return "VerticalStick " + myName + ", angle=" + myAngle;
    }

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (myTicker != null) tick(myTicker.lastDeltaMs);
        }
    };
}
