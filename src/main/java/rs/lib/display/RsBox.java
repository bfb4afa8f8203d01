package rs.lib.display;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Stage;

/**
 * A container with a size and a layout pass: invalidate() marks the layout dirty and the stage's
 * box manager runs doLayout() later in the pass, or apply() runs it at once. The content is
 * visible while the box is on stage and visible, and plays while it is visible and the box is set
 * to play; the hooks hear each change. getOnAfterLayout() tells of each layout.
 */
public class RsBox extends DisplayObjectContainer {

    public Signal onResize = new Signal();

    protected float myWidth = 0;
    protected float myHeight = 0;
    protected boolean myIsPlay = true;
    protected boolean myIsContentPlay = false;

    private boolean myIsInvalid = true;
    private boolean myIsContentVisible = false;
    private Rectangle myClipRect = null;
    private Signal myOnAfterLayout;

    public void setBounds(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setSize(width, height);
    }

    public void setSize(float width, float height) {
        if (myWidth == width && myHeight == height) return;
        myWidth = width;
        myHeight = height;
        invalidate();
        onResize.dispatch(new Event("resize"));
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }

    public void invalidate() {
        myIsInvalid = true;
        if (stage != null && stage.getBoxManager() != null) {
            stage.getBoxManager().add(this);
        }
    }

    /**
     * Runs the layout now if it is invalid.
     */
    public void apply() {
        if (!myIsInvalid) return;
        myIsInvalid = false;
        doLayout();
        if (myOnAfterLayout != null) myOnAfterLayout.dispatch(new Event("afterLayout"));
    }

    /**
     * Tells after each layout of the box, when what it holds has its place.
     */
    public Signal getOnAfterLayout() {
        if (myOnAfterLayout == null) myOnAfterLayout = new Signal();
        return myOnAfterLayout;
    }

    protected void doLayout() {
    }

    /**
     * Content outside the rectangle (in the box's coordinates) is not drawn; null draws all.
     */
    public void setClipRect(Rectangle value) {
        myClipRect = value;
    }

    public Rectangle getClipRect() {
        return myClipRect;
    }

    public boolean isContentVisible() {
        return myIsContentVisible;
    }

    protected void doContentVisible(boolean value) {
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        updateContent();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    protected void doContentPlay(boolean value) {
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        updateContent();
    }

    @Override
    public void setStage(Stage value) {
        if (stage == value) return;
        super.setStage(value);
        if (value != null && myIsInvalid) {
            invalidate();
        }
        updateContent();
    }

    /**
     * The box area counts as well as the children.
     */
    @Override
    public boolean hitTest(float x, float y) {
        if (x > 0 && x < myWidth && y > 0 && y < myHeight) return true;
        return super.hitTest(x, y);
    }

    private void updateContent() {
        // a disposed box has let go of what its hooks work on
        if (isDisposed()) return;
        boolean visible = stage != null && isVisible();
        if (myIsContentVisible != visible) {
            myIsContentVisible = visible;
            doContentVisible(visible);
        }
        boolean play = myIsPlay && myIsContentVisible;
        if (myIsContentPlay != play) {
            myIsContentPlay = play;
            doContentPlay(play);
        }
    }
}
