/*
 * Records a series of mask bitmaps, each tied to a touch point, and paints them all onto the
 * bitmap produced by the previous command in the chain. addPoint stores x, y and a copy of the
 * mask under the same running index in three parallel sparse arrays. getResult walks those indices
 * in order and shifts each mask up and left by the eraser radius. The radius is read only at draw
 * time, so setSmartEraserRadius must run before getResult; until then the offset is zero.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.SparseArray;
import android.util.SparseIntArray;

import yo.lib.skyeraser.core.UndoStatus;
import yo.lib.skyeraser.utils.Logger;

public class SkyColorEraseCommand extends Command {
    public static final String LOG_TAG = "SkyColorEraseCommand";

    private SparseIntArray myXPoints = new SparseIntArray();
    private SparseIntArray myYPoints = new SparseIntArray();
    private SparseArray<Bitmap> myMasks = new SparseArray<>();
    private Bitmap myBitmap;
    private Point myPoint;
    private int mySmartEraserRadius;

    public SkyColorEraseCommand() {
        // Starts with no previous command; UndoHolderImplNew.saveCommand links it to the history
        // head through setPrevious.
        super(null);
    }

    @Override
    public UndoStatus undo() {
        return UndoStatus.OK;
    }

    @Override
    public Bitmap getResult() {
        Bitmap result = null;
        // Without a previous command there is no bitmap to draw on, so the result is null.
        if (getPrevious() == null) return result;
        if (getPrevious() != null) {
            result = getPrevious().getResult();
        }
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);

        Logger.v(LOG_TAG, "getResult: xSize=%d, ySize=%d, maskSize=%d",
                myXPoints.size(), myYPoints.size(), myMasks.size());

        // addPoint fills the three arrays together, so index i in each refers to the same point;
        // the breaks just stop the loop at the shortest array.
        for (int i = 0; i < myXPoints.size(); i++) {
            int x = myXPoints.get(i);
            if (i >= myYPoints.size()) break;

            int y = myYPoints.get(i);
            if (i >= myMasks.size()) break;

            Bitmap mask = myMasks.get(i);

            if (mask != null) {
                // Example: with radius 20, a mask added at (100, 60) is drawn with its top-left
                // corner at (80, 40).
                canvas.drawBitmap(mask, x-mySmartEraserRadius, y-mySmartEraserRadius, null);
            }

        }

        return result;
    }

    @Override
    public void recycle() {
        super.recycle();

        if (myBitmap != null) {
            myBitmap.recycle();
        }
        for (int i = 0; i < myMasks.size(); i++) {
            myMasks.get(i).recycle();
        }
    }

    public void setSmartEraserRadius(int smartEraserRadius) {
        this.mySmartEraserRadius = smartEraserRadius;
    }

    public void addPoint(int x, int y, Bitmap mask) {
        Logger.v(LOG_TAG, "addPoint: x=%d, y=%d", x, y);
        // Keys equal the current size, so entries get keys 0, 1, 2 and so on, matching the lookups
        // getResult makes with get(i).
        myXPoints.append(myXPoints.size(), x);
        myYPoints.append(myYPoints.size(), y);
        // A copy is stored so the caller can reuse or recycle its own mask; recycle() frees these
        // copies.
        myMasks.append(myMasks.size(), mask.copy(Bitmap.Config.ARGB_8888, false));
    }
}
