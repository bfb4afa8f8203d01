package rs.lib.pixi;

import rs.lib.color.CtvUtil;
import rs.lib.event.Signal;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

/**
 * A node of the display tree: position, scale, rotation (radians) and pivot relative to the
 * parent, alpha, visibility and an optional colour transform. updateTransform() composes the
 * world transform (a, b, c, d, tx, ty), the world alpha and the colour transforms top down; the
 * renderer reads them.
 */
public class DisplayObject {

    public String name;
    public DisplayObjectContainer parent;
    public Stage stage;
    public Thread thread;
    /**
     * Depth sort key; NaN when the object takes no part in depth sorting.
     */
    public float pseudoZ = Float.NaN;
    public float distance = Float.NaN;
    public Object data;

    /**
     * Touch events (RsMotionEvent) that reach this object while it is interactive.
     */
    public Signal onMotion = new Signal();

    /**
     * World transform: x' = a*x + c*y + tx, y' = b*x + d*y + ty.
     */
    protected final float[] myWorldTransform = new float[] { 1, 0, 0, 1, 0, 0 };
    protected float myWorldAlpha = 1;

    protected boolean myRenderable = false;
    protected boolean myInteractive = false;
    protected float[] myColorTransform = null;
    protected float[] myCompositeColorTransform = null;
    protected boolean myColorTransformInvalid = false;

    private float myX = 0;
    private float myY = 0;
    private float myScaleX = 1;
    private float myScaleY = 1;
    private float myRotation = 0;
    private float myPivotX = 0;
    private float myPivotY = 0;
    private float myAlpha = 1;
    private boolean myIsVisible = true;
    private boolean myIsDisposed = false;

    private Signal myOnAddedToStage = new Signal();
    private Signal myOnRemovedFromStage = new Signal();

    public DisplayObject() {
        thread = Thread.currentThread();
        // the stage is the stage of itself, so its children learn it from it like from any container
        if (this instanceof Stage) stage = (Stage) this;
    }

    private boolean myIsDisposing;

    public void dispose() {
        if (myIsDisposed || myIsDisposing) return;
        // it leaves the stage first, then doDispose() runs while isDisposed() is still false (subclasses test it
        // against a second dispose)
        myIsDisposing = true;
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
        myIsDisposed = true;
    }

    protected void doDispose() {
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public IThreadController getThreadController() {
        if (stage != null && stage.renderer != null) return stage.renderer.getThreadController();
        return RsThreadManager.getCurrentThreadController();
    }

    public float getX() {
        return myX;
    }

    public void setX(float value) {
        myX = value;
    }

    public float getY() {
        return myY;
    }

    public void setY(float value) {
        myY = value;
    }

    public float getScaleX() {
        return myScaleX;
    }

    public void setScaleX(float value) {
        myScaleX = value;
    }

    public float getScaleY() {
        return myScaleY;
    }

    public void setScaleY(float value) {
        myScaleY = value;
    }

    public float getRotation() {
        return myRotation;
    }

    public void setRotation(float value) {
        myRotation = value;
    }

    public float getPivotX() {
        return myPivotX;
    }

    public void setPivotX(float value) {
        myPivotX = value;
    }

    public float getPivotY() {
        return myPivotY;
    }

    public void setPivotY(float value) {
        myPivotY = value;
    }

    public float getAlpha() {
        return myAlpha;
    }

    public void setAlpha(float value) {
        myAlpha = value;
    }

    public boolean isVisible() {
        return myIsVisible;
    }

    public void setVisible(boolean value) {
        myIsVisible = value;
    }

    public boolean isInteractive() {
        return myInteractive;
    }

    public void setInteractive(boolean value) {
        myInteractive = value;
    }

    /**
     * The object's own colour transform, created as the identity on first request. Call
     * applyColorTransform() after changing it.
     */
    public float[] requestColorTransform() {
        if (myColorTransform == null) {
            myColorTransform = CtvUtil.createVector();
        }
        return myColorTransform;
    }

    public void applyColorTransform() {
        myColorTransformInvalid = true;
    }

    /**
     * Copies the vector into the object's own transform; null removes it.
     */
    public void setColorTransform(float[] value) {
        if (value == null) {
            myColorTransform = null;
        }
        else {
            CtvUtil.copy(value, requestColorTransform());
        }
        applyColorTransform();
    }

    /**
     * Paints the object in the 0xRRGGBB colour.
     */
    public void setColor(int rgb) {
        CtvUtil.colorTransform(requestColorTransform(), rgb);
        applyColorTransform();
    }

    /**
     * Multiplies the object's colours by the 0xRRGGBB colour.
     */
    public void setColorLight(int rgb) {
        CtvUtil.colorLightTransform(requestColorTransform(), rgb);
        applyColorTransform();
    }

    /**
     * The transform that applies to this object's content: its own one followed by its
     * ancestors', or null when none of them has one.
     */
    public float[] getCompositeColorTransform() {
        if (myCompositeColorTransform != null) return myCompositeColorTransform;
        if (myColorTransform != null) return myColorTransform;
        return parent != null ? parent.getCompositeColorTransform() : null;
    }

    public void updateColorTransform() {
        float[] m = parent != null ? parent.getCompositeColorTransform() : null;
        if (m == null || myColorTransform == null) {
            myCompositeColorTransform = null;
        }
        else {
            if (myCompositeColorTransform == null) myCompositeColorTransform = CtvUtil.createVector();
            CtvUtil.concatTransforms(myColorTransform, m, myCompositeColorTransform);
        }
        myColorTransformInvalid = false;
    }

    /**
     * Composes the world transform and alpha from the parent's, and brings the colour transform
     * up to date.
     */
    protected void updateTransform() {
        float[] pt = parent != null ? parent.myWorldTransform : null;
        float pAlpha = parent != null ? parent.myWorldAlpha : 1;

        float cos = 1;
        float sin = 0;
        if (myRotation != 0) {
            cos = (float) Math.cos(myRotation);
            sin = (float) Math.sin(myRotation);
        }
        // local: scale, rotate, then move so that the pivot lands on (x, y)
        float a = cos * myScaleX;
        float b = sin * myScaleX;
        float c = -sin * myScaleY;
        float d = cos * myScaleY;
        float tx = myX - (a * myPivotX + c * myPivotY);
        float ty = myY - (b * myPivotX + d * myPivotY);

        float[] wt = myWorldTransform;
        if (pt == null) {
            wt[0] = a;
            wt[1] = b;
            wt[2] = c;
            wt[3] = d;
            wt[4] = tx;
            wt[5] = ty;
        }
        else {
            wt[0] = pt[0] * a + pt[2] * b;
            wt[1] = pt[1] * a + pt[3] * b;
            wt[2] = pt[0] * c + pt[2] * d;
            wt[3] = pt[1] * c + pt[3] * d;
            wt[4] = pt[0] * tx + pt[2] * ty + pt[4];
            wt[5] = pt[1] * tx + pt[3] * ty + pt[5];
        }
        myWorldAlpha = pAlpha * myAlpha;

        if (myColorTransformInvalid) {
            updateColorTransform();
        }
    }

    /**
     * Maps a point from the parent's coordinates into this object's local ones.
     */
    public void parentToLocal(Point p, Point out) {
        float x = p.x - myX;
        float y = p.y - myY;
        if (myRotation != 0) {
            float cos = (float) Math.cos(-myRotation);
            float sin = (float) Math.sin(-myRotation);
            float rx = x * cos - y * sin;
            y = x * sin + y * cos;
            x = rx;
        }
        out.x = x / myScaleX + myPivotX;
        out.y = y / myScaleY + myPivotY;
    }

    /**
     * Maps a point from this object's local coordinates into the parent's.
     */
    public void localToParent(Point p, Point out) {
        float x = (p.x - myPivotX) * myScaleX;
        float y = (p.y - myPivotY) * myScaleY;
        if (myRotation != 0) {
            float cos = (float) Math.cos(myRotation);
            float sin = (float) Math.sin(myRotation);
            float rx = x * cos - y * sin;
            y = x * sin + y * cos;
            x = rx;
        }
        out.x = x + myX;
        out.y = y + myY;
    }

    /**
     * x and y are in local coordinates. A plain object has no area.
     */
    public boolean hitTest(float x, float y) {
        return false;
    }

    /**
     * Ties the object to a stage (or unties it with null); the signals and hooks fire on a real
     * change.
     */
    public void setStage(Stage value) {
        if (stage == value) return;
        if (stage != null) {
            doStageRemoved();
            myOnRemovedFromStage.dispatch(this);
        }
        stage = value;
        if (value != null) {
            doStageAdded();
            myOnAddedToStage.dispatch(this);
        }
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public Signal getOnAddedToStage() {
        return myOnAddedToStage;
    }

    public Signal getOnRemovedFromStage() {
        return myOnRemovedFromStage;
    }
}
