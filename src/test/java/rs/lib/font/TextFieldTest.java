/*
 * Tests text layout against a font atlas set up on a 512x512 texture: wider text measures wider,
 * wrapping adds whole lines, and a disposed TextField can be garbage-collected, so the atlas keeps
 * no strong reference to it. NATIVE graphics mode makes Robolectric use real Android graphics, so
 * glyph measurement uses real font metrics.
 */
package rs.lib.font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;

import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFieldTest {

    @Test
    public void textIsMeasuredAndWrapped() {
        PixiRenderer renderer = new PixiRenderer(null);
        FontAtlas atlas = new FontAtlas();
        // The atlas gets the renderer's texture manager and a 512x512 texture to place glyphs in.
        atlas.setup(renderer.getTextureManager(), new Texture(renderer.createTexture(), new Rectangle(0, 0, 512, 512)));
        FontStyle style = new FontStyle(20);
        float lineHeight = atlas.getFont(style).getLineHeight();
        assertTrue(lineHeight > 0);

        TextField shortText = new TextField(atlas, "Hello", style);
        TextField longText = new TextField(atlas, "Hello wide world", style);
        assertTrue(longText.getWidth() > shortText.getWidth());
        // One unwrapped line is exactly one line height tall.
        assertEquals(lineHeight, longText.getHeight(), 0.001);
        assertEquals(1, longText.getLines().size());

        // narrower than the text: it breaks at the spaces, words stay whole
        longText.setMaxWidth(shortText.getWidth() * 1.5f);
        assertEquals(3 * lineHeight, longText.getHeight(), 0.001);
        assertTrue(longText.getWidth() <= shortText.getWidth() * 1.5f);
        // Wrapping changes only the layout, not the stored text.
        assertEquals("Hello wide world", longText.getText());
    }

    @Test
    public void theAtlasLetsADisposedTextFieldGo() throws Exception {
        PixiRenderer renderer = new PixiRenderer(null);
        FontAtlas atlas = new FontAtlas();
        atlas.setup(renderer.getTextureManager(), new Texture(renderer.createTexture(), new Rectangle(0, 0, 512, 512)));
        TextField text = new TextField(atlas, "Hello", new FontStyle(20));
        text.dispose();
        // A weak reference lets the test watch the field without keeping it alive.
        WeakReference<TextField> disposed = new WeakReference<>(text);
        // Drops the last strong reference the test holds.
        text = null;
        // System.gc() is only a request, so it is repeated up to 20 times with short sleeps; the
        // loop stops as soon as the object is gone.
        for (int i = 0; i < 20 && disposed.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(disposed.get());
    }
}
