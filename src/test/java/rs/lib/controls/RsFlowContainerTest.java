/*
 * Two Robolectric tests of the controls. The first builds a horizontal and a vertical flow
 * container and checks the computed sizes and positions against arithmetic on gap, padding and
 * alignment. The second taps a button through the stage's touch handling and counts its action
 * events. Every control is added to a Stage, which gives it the tree it is laid out and hit-tested
 * in.
 */
package rs.lib.controls;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.controls.layout.FlowLayout;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Stage;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RsFlowContainerTest {

    /**
     * Counts onAction events in the button test.
     */
    private int myActions = 0;

    @Test
    public void flowContainersPlaceShownChildrenWithGapPaddingAndAlignment() {
        Stage stage = new Stage(null);
        HorizontalLayout layout = new HorizontalLayout();
        layout.setGap(10);
        layout.setPaddingLeft(5);
        layout.setPaddingRight(7);
        layout.setPaddingTop(3);
        layout.setPaddingBottom(4);
        layout.setVerticalAlign(FlowLayout.MIDDLE);
        RsFlowContainer row = new RsFlowContainer(layout);
        // With skipping on, the hidden 50x50 child takes no space: the width 5 + 20 + 10 + 30 + 7
        // = 72 counts only a and c.
        row.setSkipInvisible(true);
        RsControl a = box(20, 10);
        RsControl hidden = box(50, 50);
        hidden.setVisible(false);
        RsControl c = box(30, 40);
        row.addChild(a);
        row.addChild(hidden);
        row.addChild(c);
        stage.addChild(row);

        // validate() runs the layout; sizes and positions are read only after it.
        row.validate();
        assertEquals(5 + 20 + 10 + 30 + 7, row.getWidth(), 0);
        // Padding plus the tallest shown child, 40; the hidden child's 50 is ignored.
        assertEquals(3 + 40 + 4, row.getHeight(), 0);
        assertEquals(5, a.getX(), 0);
        // MIDDLE: a, 10 high, sits (40 - 10) / 2 = 15 into the 40-high band below the top padding.
        assertEquals(3 + 15, a.getY(), 0);
        // Left padding, a's width and the gap: 5 + 20 + 10 = 35.
        assertEquals(35, c.getX(), 0);
        assertEquals(3, c.getY(), 0);

        // a given width: the items are centred in what the paddings leave
        layout.setHorizontalAlign(FlowLayout.CENTER);
        // The content band is 112 - 5 - 7 = 100 wide. The items need 20 + 10 + 30 = 60, leaving 40
        // split evenly, so a is at 5 + 20 = 25 and c at 25 + 20 + 10 = 55.
        row.setWidth(112);
        row.validate();
        assertEquals(112, row.getWidth(), 0);
        assertEquals(25, a.getX(), 0);
        assertEquals(55, c.getX(), 0);

        // a column aligned right; without skipping, the hidden child keeps its place
        VerticalLayout columnLayout = new VerticalLayout();
        columnLayout.setGap(2);
        columnLayout.setHorizontalAlign(FlowLayout.RIGHT);
        // No setSkipInvisible here, so the hidden child still counts.
        RsFlowContainer column = new RsFlowContainer(columnLayout);
        RsControl d = box(10, 10);
        RsControl hidden2 = box(40, 5);
        hidden2.setVisible(false);
        RsControl e = box(30, 20);
        column.addChild(d);
        column.addChild(hidden2);
        column.addChild(e);
        stage.addChild(column);
        column.validate();
        // The widest child sets the width: 40, from the hidden one. There is no padding.
        assertEquals(40, column.getWidth(), 0);
        assertEquals(10 + 2 + 5 + 2 + 20, column.getHeight(), 0);
        // RIGHT gives x = 40 - width: d is at 30 and e at 10.
        assertEquals(30, d.getX(), 0);
        assertEquals(10, e.getX(), 0);
        // d, the gap, hidden2 and a second gap come before e: 10 + 2 + 5 + 2 = 19.
        assertEquals(19, e.getY(), 0);
    }

    @Test
    public void tapOnButtonDispatchesItsAction() {
        Stage stage = new Stage(null);
        RsButton button = new RsButton();
        button.setText("OK");
        button.setPaddingLeft(10);
        button.setPaddingRight(10);
        button.setMinHeight(30);
        button.setX(100);
        button.setY(50);
        button.onAction.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                myActions++;
            }
        });
        stage.addChild(button);
        button.validate();
        // The height comes out at the 30 minimum set above.
        assertEquals(30, button.getHeight(), 0);

        // (110, 65) lies inside the button, which starts at (100, 50) and is 30 high.
        touch(stage, MotionEvent.ACTION_DOWN, 110, 65);
        // the pressed skin dims the content until the finger lifts
        assertEquals(0.5f, button.getContent().getAlpha(), 0);
        // The action fires on lift, and only when both down and up land on the button.
        touch(stage, MotionEvent.ACTION_UP, 110, 65);
        assertEquals(1, myActions);
        assertEquals(1, button.getContent().getAlpha(), 0);

        // lifted off the button, or tapped beside it: no action
        touch(stage, MotionEvent.ACTION_DOWN, 110, 65);
        // x = 160 falls outside the button; its width comes from the "OK" label plus 10 + 10
        // padding.
        touch(stage, MotionEvent.ACTION_UP, 160, 65);
        touch(stage, MotionEvent.ACTION_DOWN, 160, 65);
        touch(stage, MotionEvent.ACTION_UP, 160, 65);
        // disabled, it ignores taps
        button.setEnabled(false);
        // While disabled, the button counts neither the press nor the lift.
        touch(stage, MotionEvent.ACTION_DOWN, 110, 65);
        touch(stage, MotionEvent.ACTION_UP, 110, 65);
        assertEquals(1, myActions);
    }

    private static RsControl box(float width, float height) {
        RsControl control = new RsControl();
        control.setSize(width, height);
        return control;
    }

    private static void touch(Stage stage, int action, float x, float y) {
        // obtain takes down time, event time, action, x, y and meta state; onTouchEvent's second
        // argument is a time.
        stage.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0), 0);
    }
}
