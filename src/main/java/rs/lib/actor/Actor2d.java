package rs.lib.actor;

import java.util.List;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;
import rs.lib.time.Ticker;

/**
 * A moving figure of a scene: a container around its content (the figure's symbol) with a depth z
 * (the depth sort key, far is larger), speeds for its scripts and owners, and a horizontal flip of
 * the content. While it is on a stage and plays, tick(ms) runs on every tick of the stage's ticker
 * and dispatches onTick. With z order update on, a new z moves it among its siblings, far to near.
 */
public class Actor2d extends DisplayObjectContainer {

    public static final String EVENT_TICK = "tick";

    public float xSpeed = 0;
    public float ySpeed = 0;
    public float zSpeed = 0;

    /**
     * Actor2dEvent on every tick.
     */
    public Signal onTick = new Signal();

    protected DisplayObject myContent;
    protected float myZ = 0;

    private boolean myIsPlay = true;
    private boolean myIsZOrderUpdateEnabled = false;
    private Ticker myTicker;

    public Actor2d(DisplayObject content) {
        myContent = content;
        if (content != null) addChild(content);
    }

    /**
     * The depth of an actor, or else the depth sort key of the object (NaN when it has none).
     */
    public static float getDobZ(DisplayObject dob) {
        if (dob instanceof Actor2d) return ((Actor2d) dob).getZ();
        return dob.pseudoZ;
    }

    /**
     * The content as a container, to find its parts by name.
     */
    public DisplayObjectContainer getContainer() {
        return (DisplayObjectContainer) myContent;
    }

    public float getZ() {
        return myZ;
    }

    public void setZ(float value) {
        myZ = value;
        pseudoZ = value;
        if (myIsZOrderUpdateEnabled) updateZOrder();
    }

    public void setZOrderUpdateEnabled(boolean value) {
        myIsZOrderUpdateEnabled = value;
    }

    /**
     * Moves the actor among its siblings so that the farther ones stay before it and the nearer
     * ones after it; siblings without a depth keep their places before it.
     */
    public void updateZOrder() {
        DisplayObjectContainer p = parent;
        if (p == null) return;
        List<DisplayObject> siblings = p.children;
        int current = siblings.indexOf(this);
        int index = 0;
        int n = siblings.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = siblings.get(i);
            if (child == this) continue;
            if (getDobZ(child) < myZ) break;
            index++;
        }
        if (index == current) return;
        // the container counts the new place before it takes the actor out
        p.addChildAt(this, index > current ? index + 1 : index);
    }

    /**
     * Mirrors the content horizontally.
     */
    public void setFlipX(boolean value) {
        if (myContent == null) return;
        float scale = Math.abs(myContent.getScaleX());
        myContent.setScaleX(value ? -scale : scale);
    }

    /**
     * Width in the parent's coordinates.
     */
    public float getWidth() {
        return DisplayUtil.hackGetWidth(this);
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        updateTicking();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    /**
     * Advances the actor by the ms; subclasses add their motion and call this.
     */
    public void tick(float delta) {
        Actor2dEvent e = new Actor2dEvent(EVENT_TICK, this);
        e.delta = delta;
        onTick.dispatch(e);
    }

    /**
     * The actor came onto a stage.
     */
    protected void doAdded() {
    }

    /**
     * The actor left its stage.
     */
    protected void doRemoved() {
    }

    @Override
    protected void doStageAdded() {
        updateTicking();
        doAdded();
    }

    @Override
    protected void doStageRemoved() {
        doRemoved();
        setTicker(null);
    }

    private void updateTicking() {
        Stage s = stage;
        setTicker(s != null && myIsPlay && !isDisposed() ? s.getTicker() : null);
    }

    private void setTicker(Ticker ticker) {
        if (myTicker == ticker) return;
        if (myTicker != null) myTicker.onTick.remove(onStageTick);
        myTicker = ticker;
        if (ticker != null) ticker.onTick.add(onStageTick);
    }

    private EventListener onStageTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (myTicker != null) tick(myTicker.lastDeltaMs);
        }
    };
}
