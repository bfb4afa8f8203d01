/*
 * Checks that UndoHolderImplNew lays a committed colour kill over the red base bitmap and that
 * undo removes the kill but not the base. After the commit the test idles once before checking
 * anything.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.skyeraser.core.UndoStatus;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoHolderTest {
    /**
     * Builds a 4 x 4 ARGB bitmap filled with one colour, so pixel (1, 1), the one the test reads,
     * holds that colour.
     */
    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void colorKillIsComposedOverTheBaseAndUndone() {
        UndoHolder holder = new UndoHolderImplNew();
        holder.initRedBitmap(filled(Color.RED));
        assertTrue(holder.isEmpty());
        holder.commitColorKill(filled(Color.BLUE));
        // Lets pending work run before the holder is checked; the size of 2 then counts the base
        // plus the one kill.
        StartRun.idle(1);
        assertFalse(holder.isEmpty());
        assertTrue(holder.hasColorKillCommands());
        assertEquals(2, holder.getSize());
        assertEquals(Color.BLUE, holder.drawRedBitmap().getPixel(1, 1));

        assertEquals(UndoStatus.OK, holder.undo());
        assertFalse(holder.hasColorKillCommands());
        assertEquals(Color.RED, holder.drawRedBitmap().getPixel(1, 1));
        // the base image itself is not undone
        assertEquals(UndoStatus.NOTHING, holder.undo());
        // The size stays at 1 after the refused undo, so the base entry is still held.
        assertEquals(1, holder.getSize());
    }
}
