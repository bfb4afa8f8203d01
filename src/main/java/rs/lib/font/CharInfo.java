package rs.lib.font;

import rs.lib.pixi.Texture;

/**
 * One glyph of a font: its image, the pen advance, and where the image sits relative to the pen
 * (x to the right, y up from the line top, so a sprite goes to y - yOffset).
 */
public class CharInfo {

    public Texture texture;
    public float xAdvance;
    public float xOffset;
    public float yOffset;
}
