package rs.lib.font;

/**
 * How text looks: its size in pixels and its alignment (TextField.LEFT, CENTER or RIGHT).
 */
public class FontStyle {

    public float fontSize;
    public int align = TextField.LEFT;

    public FontStyle(float fontSize) {
        this.fontSize = fontSize;
    }
}
