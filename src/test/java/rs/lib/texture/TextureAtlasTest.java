/*
 * Writes a 6x2 PNG and a JSON frame list into a temporary folder and loads both through
 * BitmapManager and JsonUtil. Checks that TextureAtlas returns textures and images whose frames
 * match the JSON rectangles, that the pixel bytes at a frame's origin carry that frame's colour,
 * and that an unknown name gives null.
 */
package rs.lib.texture;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;

import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.json.JsonUtil;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.TextureManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureAtlasTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesAreFoundByNameWithTheirRectangles() throws Exception {
        // 6x2 image: a red 2x2 square, then a blue 4x2 bar
        Bitmap bitmap = Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888);
        // The whole image is painted red first, then columns 2 to 5 are made blue on both rows.
        bitmap.eraseColor(Color.RED);
        for (int x = 2; x < 6; x++) {
            bitmap.setPixel(x, 0, Color.BLUE);
            bitmap.setPixel(x, 1, Color.BLUE);
        }
        File png = folder.newFile("atlas.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File json = folder.newFile("atlas.json");
        FileWriter writer = new FileWriter(json);
        // The "blue" frame gives its numbers as strings and "red" as numbers; the atlas reads both
        // forms.
        writer.write("{\"frames\": [{\"name\": \"red\", \"x\": 0, \"y\": 0, \"width\": 2, \"height\": 2},"
                + " {\"name\": \"blue\", \"x\": \"2\", \"y\": \"0\", \"width\": \"4\", \"height\": \"2\"}]}");
        writer.close();

        BitmapManager.instantiate(RuntimeEnvironment.getApplication());
        PixelBuffer pixels = BitmapManager.geti().requestBitmap(png.getPath(), false);
        // An anonymous subclass with no overrides, built around the loaded pixels.
        BaseTexture texture = new BaseTexture(new TextureManager(null), pixels) {};
        TextureAtlas atlas = new TextureAtlas(texture, JsonUtil.load(json));

        Rectangle blue = atlas.createTexture("blue").getFrame();
        assertEquals(2, blue.x, 0);
        assertEquals(0, blue.y, 0);
        assertEquals(4, blue.width, 0);
        assertEquals(2, blue.height, 0);
        assertEquals(2, atlas.createImage("red").getWidth(), 0);

        // the frame's first pixel in the loaded RGBA bytes is blue
        ByteBuffer bytes = pixels.getPixels();
        // The bytes are RGBA, row-major, 4 per pixel, in rows 6 wide: the offset is (0 * 6 + 2) *
        // 4 = 8.
        int i = (int) (blue.y * 6 + blue.x) * 4;
        // Red is 0, blue at i + 2 is 255 and alpha at i + 3 is 255; & 0xff turns the signed byte
        // into 0..255.
        assertEquals(0, bytes.get(i) & 0xff);
        assertEquals(255, bytes.get(i + 2) & 0xff);
        assertEquals(255, bytes.get(i + 3) & 0xff);

        // Both lookups return null for an unknown name rather than throwing.
        assertNull(atlas.createTexture("green"));
        assertNull(atlas.createImage("green"));
    }
}
