/*
 * update reuses the text field's sprite pool: sprite i shows the i-th drawn glyph counted across
 * all lines, new sprites are made only past the pool's end, and leftover ones are hidden. It also
 * refills the field's line-start indices and line widths, sets its width and height, and marks its
 * shadow dirty.
 */
package rs.lib.font;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Vector;

import rs.lib.pixi.Sprite;

/**
 * Lays out a text field's text for right-to-left writing: lines are broken at spaces to the max
 * width, and each line is put in visual order (right-to-left runs reversed, embedded
 * left-to-right runs such as numbers kept) before its glyphs are placed from the left. The
 * alignment then works as for any text field.
 */
class TextFieldArabPart {

    private final TextField myField;

    TextFieldArabPart(TextField field) {
        myField = field;
    }

    void update() {
        TextField tf = myField;
        Font font = tf.getFontAtlas().getFont(tf.style);
        // Before the font atlas is set up there is no font, so the field keeps its previous
        // layout.
        if (font == null) return;

        Vector<Sprite> sprites = tf.getSprites();
        Vector<Integer> lines = tf.getLines();
        Vector<Float> lineWidths = tf.getLineWidths();
        lines.clear();
        lineWidths.clear();

        // An align of -1 defers to the style's alignment.
        int alignment = tf.align == -1 ? tf.style.align : tf.align;
        int spritesLen = sprites.size();
        int allIdx = 0;
        float y = 0;
        float maxW = 0;
        float lineH = font.getLineHeight();

        for (String line : breakLines(tf.getText(), font, tf.getMaxWidth())) {
            // Each entry is the sprite index where that line starts.
            lines.add(allIdx);
            int first = allIdx;
            float x = 0;
            String visual = toVisualOrder(line);
            for (int j = 0; j < visual.length(); j++) {
                CharInfo ci = font.getCharInfo(visual.charAt(j));
                // Control characters and glyphs that did not fit the atlas get no sprite and add
                // no advance.
                if (ci == null) continue;
                Sprite s;
                if (allIdx >= spritesLen) {
                    s = new Sprite(ci.texture, true);
                    s.filtering = tf.myFiltering;
                    sprites.add(s);
                    tf.getSpritesRoot().addChild(s);
                }
                else {
                    s = sprites.get(allIdx);
                    s.setTexture(ci.texture);
                }
                // The int cast truncates toward zero, so an x of 3.7 lands on pixel 3.
                s.setX((int) (x + ci.xOffset));
                s.setY((int) (y - ci.yOffset));
                s.setColorTransform(tf.myColorTransform);
                s.setVisible(true);
                x += ci.xAdvance;
                ++allIdx;
            }
            lineWidths.add(x);
            maxW = Math.max(maxW, x);

            if (alignment != TextField.LEFT) {
                // Lines are laid out from x 0, so RIGHT shifts every sprite by the full width and
                // CENTER by half: a 40 px line moves by -40 or -20.
                float offset = alignment == TextField.RIGHT ? -x : -x / 2;
                for (int k = first; k < allIdx; k++) {
                    Sprite s = sprites.get(k);
                    s.setX((int) (s.getX() + offset));
                }
            }
            y += lineH;
        }

        // Sprites past the glyphs drawn this time are hidden, not removed, so a longer text later
        // reuses them.
        for (int i = allIdx; i < spritesLen; i++) {
            sprites.get(i).setVisible(false);
        }

        tf.myWidth = maxW;
        tf.myHeight = y;
        tf.myShadowIsDirty = true;
    }

    /**
     * Splits at newlines, then at the last space before the max width; a word longer than the
     * width keeps a line of its own.
     */
    private ArrayList<String> breakLines(String text, Font font, float maxWidth) {
        ArrayList<String> result = new ArrayList<String>();
        // Empty and blank paragraphs are skipped below, so an empty line between paragraphs takes
        // no vertical space.
        for (String paragraph : text.split("\n", -1)) {
            paragraph = paragraph.trim();
            if (paragraph.length() == 0) continue;
            String line = "";
            for (String word : paragraph.split(" +")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // A line's first word is always kept, and a NaN max width turns wrapping off; with
                // max 50, "aa bb" measuring 60 sends "aa" out and starts the next line with "bb".
                if (line.length() != 0 && !Float.isNaN(maxWidth) && measure(candidate, font) > maxWidth) {
                    result.add(line);
                    line = word;
                }
                else {
                    line = candidate;
                }
            }
            result.add(line);
        }
        return result;
    }

    private float measure(String s, Font font) {
        float w = 0;
        for (int i = 0; i < s.length(); i++) {
            CharInfo ci = font.getCharInfo(s.charAt(i));
            if (ci != null) w += ci.xAdvance;
        }
        return w;
    }

    private String toVisualOrder(String line) {
        // The base direction comes from the first strong character, and is right to left when the
        // line has none.
        Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
        int runCount = bidi.getRunCount();
        byte[] levels = new byte[runCount];
        String[] runs = new String[runCount];
        for (int i = 0; i < runCount; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = line.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            // odd levels run right to left
            runs[i] = (levels[i] & 1) == 1 ? new StringBuilder(run).reverse().toString() : run;
        }
        // Orders the runs by their levels for display, so runs already reversed inside read
        // correctly from left to right.
        Bidi.reorderVisually(levels, 0, runs, 0, runCount);
        StringBuilder sb = new StringBuilder();
        for (String run : runs) {
            sb.append(run);
        }
        return sb.toString();
    }
}
