package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.skyeraser.cv.ColorKiller;
import yo.lib.skyeraser.ui.callback.ColorKillerCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The eraser's tools on a photo made here, wired as SkyEraserFragment wires them: a 200 x 150 photo with a noisy blue
 * sky over the top 96 rows, a green field below and a blue pond in the field. The view is given the photo's size as
 * its screen, so touch coordinates are photo pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {
    public static final int W = 200, H = 150, HORIZON = 96;
    static final int RED = 0xffdc0000;

    private DrawingView myView;
    private ColorKiller myColorKiller;

    /**
     * A sky of blues around 0x3a7bd5 over a green field, with a pond (x 16..47, y 112..127) of the sky's blue if asked.
     * Edges fall on JPEG block borders, so a JPEG of it keeps them.
     */
    public static Bitmap skyOverField(boolean withPond) {
        int[] pixels = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int noise = (x * 7 + y * 13) % 9 - 4;
                boolean pond = withPond && x >= 16 && x < 48 && y >= 112 && y < 128;
                pixels[y * W + x] = y < HORIZON || pond
                        ? Color.rgb(0x3a + noise, 0x7b + noise, 0xd5 + noise)
                        : Color.rgb(0x3a + noise, 0x8a + noise, 0x2a + noise);
            }
        }
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    @Before
    public void setUp() {
        myView = new DrawingView(RuntimeEnvironment.getApplication(), null);
        myView.setContext(RuntimeEnvironment.getApplication());
        myView.setScreenWidth(W);
        myView.setScreenHeight(H);
        myView.setPhoto(skyOverField(true));
        myColorKiller = new ColorKiller(myView.getMaskColor());
        myView.setColorKillerCallback(new ColorKillerCallback(myColorKiller, myView));
    }

    @Test
    public void magicWandCutsTheSkyAndUndoBringsItBack() throws Exception {
        // Default mode: every sky-coloured pixel, the pond too.
        tapSky();
        assertEquals(Color.YELLOW, myColorKiller.getMask().getPixel(100, 40));
        assertEquals(Color.YELLOW, myColorKiller.getMask().getPixel(30, 120));
        assertEquals(0, myColorKiller.getMask().getPixel(100, 100));

        // "Erase" over the whole photo paints red only inside the yellow selection.
        myView.startColorKillArea();
        strokeOverWholePhoto();
        myView.commitColorKill();
        waitForMainLooper();

        Bitmap mask = myView.getReleaseMask();
        assertEquals(RED, mask.getPixel(100, 40));
        assertEquals(RED, mask.getPixel(30, 120));
        assertEquals(0, mask.getPixel(100, 100));
        Bitmap cut = myView.getReleasePhoto();
        assertEquals(0, Color.alpha(cut.getPixel(100, 40)));
        assertEquals(255, Color.alpha(cut.getPixel(100, 100)));
        assertTrue(myView.hasChanges());

        myView.undo();
        assertEquals(0, myView.getReleaseMask().getPixel(100, 40));
        assertFalse(myView.hasChanges());
    }

    @Test
    public void contiguousMagicWandStopsAtTheHorizon() throws Exception {
        myView.setColorKillerMode(DrawingView.MODE_CONTIGUOS);
        tapSky();
        assertEquals(Color.YELLOW, myColorKiller.getMask().getPixel(100, 40));
        assertEquals(Color.YELLOW, myColorKiller.getMask().getPixel(199, 0));
        assertEquals(0, myColorKiller.getMask().getPixel(30, 120));
        assertEquals(0, myColorKiller.getMask().getPixel(100, 100));
    }

    @Test
    public void smartEraserErasesOnlyTheSkyColour() throws Exception {
        myView.setBrushType(DrawingView.BrushType.SMART_ERASER);
        // Started in the sky, dragged along the horizon and into the field.
        long t = SystemClock.uptimeMillis();
        myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, HORIZON - 10, 0));
        for (int x = 100; x <= 160; x += 5) {
            myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, HORIZON + 5, 0));
        }
        myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, HORIZON + 5, 0));

        Bitmap mask = myView.getReleaseMask();
        assertEquals(RED, mask.getPixel(130, HORIZON - 2));
        assertEquals(0, mask.getPixel(130, HORIZON + 2));
        assertEquals(0, mask.getPixel(100, 20));

        myView.undo();
        assertEquals(0, myView.getReleaseMask().getPixel(130, HORIZON - 2));
    }

    @Test
    public void magicWandDraggedOffThePhotoPicksTheLastPointOnIt() throws Exception {
        pickSky(W - 5, W + 5);
        assertEquals(Color.YELLOW, myColorKiller.getMask().getPixel(100, 40));
        assertEquals(0, myColorKiller.getMask().getPixel(100, 100));
    }

    private void tapSky() throws Exception {
        pickSky(100, 100);
    }

    /** Down at (100, 40) in the sky, moved along its row to x and lifted at upX. */
    private void pickSky(float x, float upX) throws Exception {
        myView.startColorKillPixel();
        long t = SystemClock.uptimeMillis();
        myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 40, 0));
        myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 40, 0));
        myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, upX, 40, 0));
        // The kill runs on the view's worker thread and reports back through the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!myView.isPixelSelected()) {
            assertTrue("no selection", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void strokeOverWholePhoto() {
        long t = SystemClock.uptimeMillis();
        myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int y = 0; y < H; y += 10) {
            myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, W, y, 0));
            myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, y + 5, 0));
        }
        myView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, W, H, 0));
    }

    /** Commands compress their bitmaps on a worker and finish on the main looper. */
    private static void waitForMainLooper() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
