/*
 * Renders a round magnifier. Each draw copies the part of the source bitmap around the current
 * position into a reused square glass bitmap, keeps only the pixels inside a filled circle, and
 * adds a circular border. It then draws the result at the margin under the inverted matrix,
 * optionally with a center cross. setShaderBitmap and setInvertedMatrix supply the source and
 * transform, move sets the magnified position, and recycle frees the glass bitmap, after which
 * draw does nothing.
 */
package yo.lib.skyeraser.drawable;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import rs.lib.DeviceProfile;

/**
 * Renders magnify glass in the corner of photo view
 */
public class MagnifyGlassDrawable extends Drawable {
    public static final String LOG_TAG = "MagnifyGlassDrawable";
    // size of the glass
    private final int myWidth;

    // rect in the view to get cropped part of image from
    private Rect myVisibleArea;

    // target glass bitmap in the middle of which user's should see "selected" pixel
    private Bitmap myGlassImageBitmap;

    // canvas for drawing glass bitmap
    private final Canvas myGlassImageCanvas;

    // glass shape and border paints
    private final Paint myGlassShapePaint;
    private final Paint myGlassBorderPaint;

    // glass mask
    private final Paint myShaderPaint;

    // bitmap drawing paint
    private final Paint myBitmapPaint;
    private final Matrix myGlassDrawMatrix;
    private int myGlassRectMargin;
    private boolean myCenterCrossEnabled;
    private Bitmap myShaderBitmap;

    // position on the main drawing canvas
    private float myScreenX;
    private float myScreenY;
    // image real dimensions matrix
    private Matrix myInvertedMatrix;

    public MagnifyGlassDrawable() {
        // The glass is a square a fifth of the widest display width, so 1080 gives 216; the glass
        // bitmap below is created once at that size and reused on every frame.
        myWidth = DeviceProfile.getMaxDisplayWidth() / 5;

        myShaderPaint = new Paint();
        myShaderPaint.setAntiAlias(true);

        myGlassShapePaint = new Paint();
        myGlassShapePaint.setAntiAlias(true);
        myGlassShapePaint.setStrokeWidth(1);
        myGlassShapePaint.setColor(Color.BLACK);
        myGlassShapePaint.setStyle(Style.FILL);

        myGlassBorderPaint = new Paint();
        myGlassBorderPaint.setAntiAlias(false);
        myGlassBorderPaint.setColor(Color.BLACK);
        myGlassBorderPaint.setStyle(Style.STROKE);

        myBitmapPaint = new Paint();
        myBitmapPaint.setAntiAlias(true);
        myBitmapPaint.setDither(true);
        // SRC_IN keeps source pixels only where the destination already has pixels, so the photo
        // is clipped to the black circle drawn first.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        myBitmapPaint.setXfermode(xfermode);

        myGlassDrawMatrix = new Matrix();
        myGlassImageBitmap = Bitmap.createBitmap(myWidth, myWidth, Config.ARGB_8888);
        myGlassImageCanvas = new Canvas(myGlassImageBitmap);
    }

    public void recycle() {
        if (myGlassImageBitmap != null) {
            myGlassImageBitmap.recycle();
            myGlassImageBitmap = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Rebuilds the glass image from the current source bitmap and position on every draw.
        Bitmap bitmap = getCircleBitmap(myShaderBitmap);
        if (bitmap != null) {
            float left = bitmap.getWidth() * 0.5f;
            // Using the same margin on both axes places the glass at the top-left of the matrix's
            // coordinate space.
            onDraw(canvas, myGlassRectMargin, myGlassRectMargin, bitmap);
        }
    }

    private void onDraw(Canvas canvas, float left, float top, Bitmap bitmap) {
        canvas.save();
        // Everything after this, including the margin and the cross, is placed in the coordinate
        // space of the inverted matrix; save and restore keep that transform from reaching later
        // drawing on the canvas.
        canvas.concat(myInvertedMatrix);
        canvas.drawBitmap(bitmap, left, top, null);
        if (myCenterCrossEnabled) {
            int x = (int) (bitmap.getWidth() / 2 + left);
            int y = (int) (bitmap.getHeight() / 2 + top);
            // Each cross arm reaches a tenth of the glass width from the center, which is 21
            // pixels for a 216-pixel glass.
            int crossHalfSize = myWidth / 10;
            canvas.drawLine(x, y - crossHalfSize, x, y + crossHalfSize, myGlassBorderPaint);
            canvas.drawLine(x - crossHalfSize, y, x + crossHalfSize, y, myGlassBorderPaint);
        }
        canvas.restore();
    }

    private Bitmap getCircleBitmap(Bitmap bitmap) {
        // draw full screen part into glass image so that glass has the same part as
        // the user sees in the same place under it
        if (myGlassImageBitmap == null) {
            return null;
        } else {
            // Starting each frame from a transparent bitmap means SRC_IN keeps the photo only
            // where this frame's circle is drawn.
            myGlassImageBitmap.eraseColor(Color.TRANSPARENT);

            float halfWidth = myWidth / 2f;
            myGlassImageCanvas.drawCircle(halfWidth, halfWidth, halfWidth, myGlassShapePaint);

            // Both operands are int, so the division truncates before conversion: 1080 / 216 gives
            // 5, and 1000 / 216 gives 4.
            float zoom = bitmap.getWidth() / myWidth;

            Matrix matrix = new Matrix();
            matrix.setScale(zoom, zoom, myWidth / 2, myWidth / 2);

            myGlassImageCanvas.save();
            myGlassImageCanvas.concat(matrix);
            // Offsetting by half the width minus the position puts the source pixel at (myScreenX,
            // myScreenY) on the glass center. With halfWidth 108 and x 500 the bitmap is drawn at
            // -392, and scaling about the center keeps that pixel centered.
            myGlassImageCanvas.drawBitmap(bitmap, -(myScreenX - halfWidth), -(myScreenY - halfWidth), myBitmapPaint);
            myGlassImageCanvas.restore();

            // The border is drawn after the photo so it sits on top and is not clipped by SRC_IN.
            myGlassImageCanvas.drawCircle(halfWidth, halfWidth, halfWidth, myGlassBorderPaint);
            // Returns the shared glass bitmap itself, so the next call overwrites its content.
            return myGlassImageBitmap;
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setShaderBitmap(Bitmap bitmap) {
        myShaderBitmap = bitmap;
    }

    public void move(float x, float y) {
        myScreenX = x;
        myScreenY = y;
    }

    public void setGlassBorderWidth(int width) {
        myGlassBorderPaint.setStrokeWidth(width);
    }

    public void setInvertedMatrix(Matrix invertedMatrix) {
        myInvertedMatrix = invertedMatrix;
    }

    public void setVisibleArea(Rect visibleArea) {
        myVisibleArea = visibleArea;
    }

    public void setCenterCrossEnabled(boolean centerCrossEnabled) {
        myCenterCrossEnabled = centerCrossEnabled;
    }

    public void setMargin(int margin) {
        myGlassRectMargin = margin;
    }
}
