package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import yo.lib.skyeraser.core.model.SkyColorEraseCommand;
import yo.lib.skyeraser.core.model.UndoHolder;

/**
 * The smart eraser: a round brush that erases only pixels close in colour to the sky colour
 * under the first point of the stroke, so dragging it along the skyline leaves the land alone.
 * Each stroke is one undoable SkyColorEraseCommand in the undo holder.
 */
public class SkyColorEraser {
    /**
     * The pen's red, so erased pixels read as sky like those of a red stroke.
     */
    private static final int ERASE_COLOR = 0xffdc0000;
    /**
     * Largest difference in any of red, green and blue from the seed colour that still counts as
     * sky.
     */
    private static final int THRESHOLD = 40;

    private float myStrokeWidth;
    private UndoHolder myUndoHolder;
    private SkyColorEraseCommand myCommand;
    private boolean myIsPathStarted;
    private int mySeedColor;
    private int myRadius;

    public SkyColorEraser(float strokeWidth) {
        myStrokeWidth = strokeWidth;
    }

    public void setUndoHolder(UndoHolder undoHolder) {
        myUndoHolder = undoHolder;
    }

    /**
     * The brush diameter in photo pixels; it takes effect from the next stroke.
     */
    public void setStrokeWidth(float strokeWidth) {
        myStrokeWidth = strokeWidth;
    }

    public void startPath() {
        myIsPathStarted = true;
        myCommand = null;
    }

    public void stopPath() {
        myIsPathStarted = false;
        myCommand = null;
    }

    /**
     * x and y are photo pixels. Points off the photo are skipped; the first point on it gives the
     * seed colour and puts the stroke's command into the undo history.
     */
    public void eraseColor(Bitmap photo, int x, int y) {
        if (!myIsPathStarted || x < 0 || y < 0 || x >= photo.getWidth() || y >= photo.getHeight()) {
            return;
        }
        if (myCommand == null) {
            mySeedColor = photo.getPixel(x, y);
            myRadius = Math.max(1, Math.round(myStrokeWidth / 2));
            myCommand = new SkyColorEraseCommand();
            myCommand.setSmartEraserRadius(myRadius);
            myUndoHolder.saveCommand(myCommand);
        }
        int radius = myRadius;
        Bitmap mask = createMask(photo, x, y, radius);
        myCommand.addPoint(x, y, mask);
        // The composed red bitmap is cached by the undo holder; the new stamp goes onto it so the
        // stroke shows at once without rebuilding the history.
        Bitmap red = myUndoHolder.drawRedBitmap();
        if (red != null) {
            new Canvas(red).drawBitmap(mask, x - radius, y - radius, null);
        }
        mask.recycle();
    }

    /**
     * A 2r x 2r stamp centred on (x, y): red inside the circle where the photo is close to the
     * seed colour, transparent elsewhere and off the photo.
     */
    private Bitmap createMask(Bitmap photo, int x, int y, int radius) {
        int side = radius * 2;
        int left = Math.max(0, x - radius);
        int top = Math.max(0, y - radius);
        int right = Math.min(photo.getWidth(), x + radius);
        int bottom = Math.min(photo.getHeight(), y + radius);
        int width = right - left;
        int[] area = new int[width * (bottom - top)];
        photo.getPixels(area, 0, width, left, top, width, bottom - top);

        int[] pixels = new int[side * side];
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                int dx = px - x;
                int dy = py - y;
                if (dx * dx + dy * dy <= radius * radius && isSkyColor(area[(py - top) * width + px - left])) {
                    pixels[(py - y + radius) * side + px - x + radius] = ERASE_COLOR;
                }
            }
        }
        Bitmap mask = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        mask.setPixels(pixels, 0, side, 0, 0, side, side);
        return mask;
    }

    private boolean isSkyColor(int color) {
        int dr = Math.abs(((color >> 16) & 0xff) - ((mySeedColor >> 16) & 0xff));
        int dg = Math.abs(((color >> 8) & 0xff) - ((mySeedColor >> 8) & 0xff));
        int db = Math.abs((color & 0xff) - (mySeedColor & 0xff));
        return Math.max(dr, Math.max(dg, db)) <= THRESHOLD;
    }

    /**
     * Drops the stroke in progress and the undo holder, which owns the commands and their masks.
     */
    public void recycle() {
        stopPath();
        myUndoHolder = null;
    }
}
