/*
 * Checks that a sprite nested in a moved and scaled container is hit where it is drawn.
 * updateTransform computes the world transform that maps local points to stage points, and
 * globalToLocal inverts it. TapListener then delivers taps only on the drawn area, and only while
 * the sprite is visible and its handler is registered.
 */
package rs.lib.pixi;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayTreeTest {

    private int myTaps = 0;

    @Test
    public void nestedScaledSpriteIsHitWhereItIsDrawn() {
        Stage stage = new Stage(null);
        DisplayObjectContainer parent = new DisplayObjectContainer();
        parent.setX(100);
        parent.setY(50);
        parent.setScaleX(2);
        parent.setScaleY(2);
        stage.addChild(parent);
        // a 10x10 sprite at (5, 5) inside: drawn over (110..130, 60..80) on the stage
        Sprite sprite = new Sprite(new Texture(null, new Rectangle(0, 0, 10, 10)), true);
        sprite.setX(5);
        sprite.setY(5);
        parent.addChild(sprite);
        // Adding the parent to the stage sets stage on its children too, here the sprite.
        assertTrue(sprite.stage == stage);

        // World transforms are computed here; reading them earlier would give stale values.
        stage.updateTransform();
        // Used below as x' = wt[0]*x + wt[2]*y + wt[4] and y' = wt[1]*x + wt[3]*y + wt[5].
        float[] wt = sprite.myWorldTransform;
        // the sprite's centre (5, 5) as the renderer places it
        float drawnX = wt[0] * 5 + wt[2] * 5 + wt[4];
        float drawnY = wt[1] * 5 + wt[3] * 5 + wt[5];
        // The local point (5, 5) is (10, 10) in the parent, which scales by 2 and shifts: 100 + 20
        // = 120 and 50 + 20 = 70.
        assertEquals(120, drawnX, 0.001);
        assertEquals(70, drawnY, 0.001);
        // Undoing both transforms returns the sprite's local point (5, 5).
        Point local = DisplayUtil.globalToLocal(sprite, new Point(drawnX, drawnY));
        assertEquals(5, local.x, 0.001);
        assertEquals(5, local.y, 0.001);

        TapListener tapListener = new TapListener();
        tapListener.add(sprite, new TapListener.Handler() {
            @Override
            public void handle(RsMotionEvent e) {
                myTaps++;
            }
        });
        // tap sends a down and then an up at the same point, 10 ms apart.
        tap(stage, drawnX, drawnY);
        assertEquals(1, myTaps);

        // inside the sprite's untransformed area and inside the parent's, but not on the sprite
        tap(stage, 12, 12);
        tap(stage, 135, 70);
        assertEquals(1, myTaps);

        // hidden or removed, it is tapped no more
        sprite.setVisible(false);
        tap(stage, drawnX, drawnY);
        sprite.setVisible(true);
        // remove() also clears the sprite's interactive flag, as checked below.
        tapListener.remove();
        tap(stage, drawnX, drawnY);
        assertEquals(1, myTaps);
        assertFalse(sprite.isInteractive());
    }

    private void tap(Stage stage, float x, float y) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0);
        stage.onTouchEvent(down, 0);
        stage.onTouchEvent(up, 10);
    }
}
