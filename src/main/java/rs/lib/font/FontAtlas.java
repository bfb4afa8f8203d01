package rs.lib.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.HashMap;

import rs.lib.display.FontManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Stage;
import rs.lib.pixi.Texture;
import rs.lib.pixi.TextureManager;
import rs.lib.task.CompositeTask;
import rs.lib.texture.TextureAtlas;

/**
 * Glyphs of the stage's fonts, drawn with Android's fonts into a free area of the UI texture
 * atlas (its frame AREA_NAME) and cut out of it as textures. When the GL textures are reloaded
 * the drawn glyphs are lost: once the reload is over the fonts start again empty and
 * onReloadFonts tells the text fields to lay out anew.
 */
public class FontAtlas {

    public static final String AREA_NAME = "font_glyphs";
    private static final int PADDING = 1;

    public Signal onReloadFonts = new Signal();

    private TextureManager myTextureManager;
    private FontManager myFontManager;
    private Texture myArea;
    private final HashMap<Float, Font> myFonts = new HashMap<Float, Font>();

    // the free space of the area: a row of glyphs is filled from left to right
    private int myRowX;
    private int myRowY;
    private int myRowHeight;

    public void setup(TextureManager textureManager, TextureAtlas atlas) {
        setup(textureManager, atlas.createTexture(AREA_NAME));
    }

    /**
     * The area is the texture region the glyphs are drawn into; null leaves the atlas without
     * fonts.
     */
    void setup(TextureManager textureManager, Texture area) {
        if (myTextureManager != null) {
            myTextureManager.onReloadStarted.remove(onReloadStarted);
        }
        myTextureManager = textureManager;
        myArea = area;
        Stage stage = Stage.getThreadInstance();
        myFontManager = stage != null ? stage.getFontManager() : new FontManager();
        textureManager.onReloadStarted.add(onReloadStarted);
        reset();
        onReloadFonts.dispatch(new Event("reloadFonts"));
    }

    /**
     * The font for the style's size, or null before setup.
     */
    public Font getFont(FontStyle style) {
        if (myArea == null) return null;
        Float key = style.fontSize;
        Font font = myFonts.get(key);
        if (font == null) {
            font = new Font(this, myFontManager.requestPaint(style.fontSize));
            myFonts.put(key, font);
        }
        return font;
    }

    /**
     * Draws the character into the area and describes it; null when the area is full.
     */
    CharInfo drawGlyph(Paint paint, float ascent, char c) {
        String s = String.valueOf(c);
        Rect bounds = new Rect();
        paint.getTextBounds(s, 0, 1, bounds);
        int width = 1;
        int height = 1;
        if (!bounds.isEmpty()) {
            width = bounds.width() + 2 * PADDING;
            height = bounds.height() + 2 * PADDING;
        }

        Rectangle cell = allocate(width, height);
        if (cell == null) return null;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!bounds.isEmpty()) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(s, PADDING - bounds.left, PADDING - bounds.top, paint);
        }
        BaseTexture baseTexture = myArea.getBaseTexture();
        myTextureManager.texSubImage2D(baseTexture, (int) cell.x, (int) cell.y, bitmap);

        CharInfo ci = new CharInfo();
        ci.texture = new Texture(baseTexture, cell);
        ci.xAdvance = paint.measureText(s);
        if (!bounds.isEmpty()) {
            ci.xOffset = bounds.left - PADDING;
            ci.yOffset = -(ascent + bounds.top - PADDING);
        }
        return ci;
    }

    /**
     * A free cell of the area in base texture pixels, or null when none is left.
     */
    private Rectangle allocate(int width, int height) {
        Rectangle frame = myArea.getFrame();
        if (frame == null) return null;
        if (myRowX + width > frame.width) {
            myRowX = 0;
            myRowY += myRowHeight;
            myRowHeight = 0;
        }
        if (myRowX + width > frame.width || myRowY + height > frame.height) return null;
        Rectangle cell = new Rectangle(frame.x + myRowX, frame.y + myRowY, width, height);
        myRowX += width;
        myRowHeight = Math.max(myRowHeight, height);
        return cell;
    }

    private void reset() {
        myFonts.clear();
        myRowX = 0;
        myRowY = 0;
        myRowHeight = 0;
    }

    private void onReloadFinish() {
        reset();
        onReloadFonts.dispatch(new Event("reloadFonts"));
    }

    private EventListener onReloadStarted = new EventListener() {
        @Override
        public void onEvent(Event e) {
            CompositeTask reloadTask = myTextureManager.getReloadTask();
            if (reloadTask == null || reloadTask.isFinished()) {
                onReloadFinish();
                return;
            }
            reloadTask.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    onReloadFinish();
                }
            });
        }
    };
}
