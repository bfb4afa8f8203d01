/*
 * Shows a line of text as glyph sprites. setText throws away the old children, then walks the
 * characters, placing each glyph at the running pen x plus its offsets and moving the pen on by
 * the glyph's advance.
 */
package rs.lib.pixi;

import rs.lib.font.CharInfo;
import rs.lib.font.Font;

/**
 * A single line of text: one glyph sprite per character of the font, placed left to right.
 */
public class BitmapText extends DisplayObjectContainer {

    private final Font myFont;
    private String myText = "";

    public BitmapText(Font font, String text) {
        myFont = font;
        setText(text);
    }

    public void setText(String text) {
        myText = text;
        // Disposing a child also removes it from children, so the list shrinks until the loop
        // ends.
        while (!children.isEmpty()) {
            children.get(children.size() - 1).dispose();
        }
        float x = 0;
        for (int i = 0; i < text.length(); i++) {
            CharInfo ci = myFont.getCharInfo(text.charAt(i));
            // A character the font lacks gets no sprite and does not move the pen.
            if (ci == null) continue;
            Sprite s = new Sprite(ci.texture, true);
            s.setX((int) (x + ci.xOffset));
            s.setY((int) -ci.yOffset);
            addChild(s);
            x += ci.xAdvance;
        }
    }

    public String getText() {
        return myText;
    }
}
