package rs.lib.font;

import android.graphics.Paint;

import java.util.HashMap;

/**
 * A typeface at one size. Glyphs are drawn into the font atlas on first use; a character that
 * does not fit there, or a control character, has no glyph.
 */
public class Font {

    private final FontAtlas myAtlas;
    private final Paint myPaint;
    private final float myLineHeight;
    private final float myAscent;
    private final HashMap<Character, CharInfo> myCharInfos = new HashMap<Character, CharInfo>();

    Font(FontAtlas atlas, Paint paint) {
        myAtlas = atlas;
        myPaint = paint;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        myAscent = -metrics.ascent;
        myLineHeight = paint.getFontSpacing();
    }

    /**
     * Null when the font has no glyph for the character.
     */
    public CharInfo getCharInfo(char c) {
        if (c < ' ') return null;
        Character key = c;
        if (myCharInfos.containsKey(key)) return myCharInfos.get(key);
        CharInfo ci = myAtlas.drawGlyph(myPaint, myAscent, c);
        myCharInfos.put(key, ci);
        return ci;
    }

    public float getLineHeight() {
        return myLineHeight;
    }
}
