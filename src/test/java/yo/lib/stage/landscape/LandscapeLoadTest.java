/*
 * Loads landscapes into a fixture stage through LandscapeLoadTask subclasses; load starts each
 * task on the GL thread and selects its result there. Each .yla archive is a zip written here. It
 * holds a landscape.ywlj JSON naming a picture, a JPEG photo with 50 blue rows over green, and a
 * PNG mask that is red over those rows. The alpha of the decoded texture therefore shows whether
 * the mask was applied. The first test runs its loads in sequence on one stage, so each step
 * starts from the landscape the previous step left.
 */
package yo.lib.stage.landscape;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.display.DisplayUtil;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Sprite;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.stage.StageFixture;
import yo.lib.stage.landscape.picture.PictureLandscape;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Landscapes load by id and show on the stage: the built-in sky, a photo landscape from a .yla archive (the photo
 * with its sky cut out by the mask, the live sky behind it), and an unknown id or an archive without a landscape,
 * which fail and leave the stub sky.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeLoadTest {
    /**
     * Holds the archives written here; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void landscapesLoadByIdAndShowOnTheStage() throws Exception {
        final StageFixture f = new StageFixture();
        // Registers an info for every native item that createInfo returns one for, so class loads
        // by id can find them.
        for (NativeLandscapes.Item item : NativeLandscapes.ALL) {
            LandscapeInfo info = NativeLandscapes.createInfo("landscape", item);
            if (info != null) LandscapeInfoCollection.geti().put(info);
        }

        // The built-in sky id succeeds without a landscape object, so selecting null keeps the
        // stub with the classic sky under it.
        LandscapeLoadTask sky = load(f, new LandscapeClassLoadTask(f.stage, SkyLandscape.ID));
        assertTrue(sky.isSuccess());
        assertNull(sky.landscape);
        assertSame(f.stage.getStubLandscape(), f.stage.getLandscape());
        assertSame(f.stage.getStubLandscape(), f.stage.getClassicSky().parent);

        LandscapeLoadTask photo = load(f, new LandscapeFileLoadTask(f.stage, writeYla().getPath()));
        // The message is the error, so a failed load reports why it failed.
        assertTrue(String.valueOf(photo.getError()), photo.isSuccess());
        Landscape landscape = f.stage.getLandscape();
        assertTrue(landscape instanceof PictureLandscape);
        assertSame(photo.landscape, landscape);
        // 200 is the photo width that writeYla() writes.
        assertEquals(200, landscape.getLand().getWidth(), 0);
        assertSame("the live sky behind the photo", landscape, f.stage.getClassicSky().parent);
        Sprite picture = (Sprite) DisplayUtil.findDisplayObject(landscape, "land/picture/picture");
        ByteBuffer pixels = picture.getTexture().getBaseTexture().getPixelBuffer().getPixels();
        // Offset +3 is the fourth byte of a 4-byte pixel and is read as alpha. Row 10 lies in the
        // masked sky and row 90 in the land; byte +1 is read as green.
        assertEquals("sky cut out", 0, pixels.get(pixel(10, 10) + 3) & 0xff);
        assertEquals("land kept", 255, pixels.get(pixel(10, 90) + 3) & 0xff);
        assertTrue("land kept green", (pixels.get(pixel(10, 90) + 1) & 0xff) > 200);

        // Carries the native prefix, but no landscape is registered under it.
        String nope = LandscapeInfo.NATIVE_ID_PREFIX + "nope";
        LandscapeLoadTask unknown = load(f, new LandscapeClassLoadTask(f.stage, nope));
        assertEquals("Not found, id=" + nope, unknown.getError().getMessage());
        // The failed load leaves the stub selected, and the photo landscape shown before it has
        // been disposed.
        assertSame(f.stage.getStubLandscape(), f.stage.getLandscape());
        assertTrue(landscape.isDisposed());

        // An archive holding only a photo and no landscape.ywlj; it must fail and leave the stub.
        File noJson = folder.newFile("NoJson.yla");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noJson));
        writeEntry(zip, "photo.jpg", compress(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG));
        zip.close();
        LandscapeLoadTask broken = load(f, new LandscapeFileLoadTask(f.stage, noJson.getPath()));
        assertTrue("an archive without a landscape fails", broken.getError() != null);
        assertSame(f.stage.getStubLandscape(), f.stage.getLandscape());
    }

    /**
     * A photo several times wider than the display is decoded at a fraction of its size; a mask
     * stored before it in the archive still cuts out the sky alone.
     */
    @Test
    public void maskBeforeALargePhotoCutsOutOnlyTheSky() throws Exception {
        StageFixture f = new StageFixture();
        // 2000 pixels wide, with the mask stored ahead of the photo in the archive.
        File yla = writeYla(2000, true);
        LandscapeLoadTask photo = load(f, new LandscapeFileLoadTask(f.stage, yla.getPath()));
        assertTrue(String.valueOf(photo.getError()), photo.isSuccess());
        Sprite picture = (Sprite) DisplayUtil.findDisplayObject(f.stage.getLandscape(), "land/picture/picture");
        BaseTexture texture = picture.getTexture().getBaseTexture();
        // The offsets below use the decoded texture's own size, not 200.
        int width = texture.getWidth();
        int height = texture.getHeight();
        assertTrue("the photo is downsampled", width < 2000);
        ByteBuffer pixels = texture.getPixelBuffer().getPixels();
        // Reads x = 5 on the row a quarter of the way down (sky, must be transparent) and three
        // quarters down (land). For a 500 x 25 texture these are rows 6 and 18, and the first
        // alpha byte is (6 * 500 + 5) * 4 + 3 = 12023.
        assertEquals("sky cut out", 0, pixels.get((height / 4 * width + 5) * 4 + 3) & 0xff);
        assertEquals("land kept", 255, pixels.get((height * 3 / 4 * width + 5) * 4 + 3) & 0xff);
    }

    /**
     * Starts the task on the GL thread, lets it finish and selects what it gives, as the program does.
     */
    private static LandscapeLoadTask load(final StageFixture f, final LandscapeLoadTask task) throws Exception {
        // After the start, the main looper is idled once, and the task must have finished by then.
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                task.start();
            }
        });
        StartRun.idle(1);
        assertTrue(task.isFinished());
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                // task.landscape is passed as it is, null included, so the stage's selection
                // follows the task's outcome.
                f.stage.selectLandscape(task.landscape);
            }
        });
        StartRun.idle(1);
        return task;
    }

    /**
     * Byte offset of (x, y) in a 200-wide, 4-byte-per-pixel buffer; for example (10, 90) gives (90
     * * 200 + 10) * 4 = 72040.
     */
    private static int pixel(int x, int y) {
        return (y * 200 + x) * 4;
    }

    private File writeYla() throws Exception {
        return writeYla(200, false);
    }

    /**
     * A photo of the given width and 100 high, green land under a blue sky at y 50, and its mask,
     * opaque over the sky, stored after the photo or before it.
     */
    private File writeYla(int width, boolean maskFirst) throws Exception {
        // The photo is green throughout, then its top 50 rows are overwritten with blue and the
        // mask's with red. Mask rows from 50 down stay at the new bitmap's transparent zero.
        Bitmap photo = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Bitmap mask = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < width; x++) {
                photo.setPixel(x, y, Color.BLUE);
                mask.setPixel(x, y, Color.RED);
            }
        }
        // A fixed name: newFile throws if the file already exists, so each test can call this
        // once.
        File yla = folder.newFile("Test.yla");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(yla));
        zip.putNextEntry(new ZipEntry("landscape.ywlj"));
        // The id differs by width; horizonLevel 50 matches the row where sky gives way to land.
        zip.write(("{\"id\": \"test-photo" + width + "\", \"type\": \"picture\", \"name\": \"Test\", \"photo\": \"photo.jpg\","
                + " \"mask\": \"mask.png\", \"horizonLevel\": 50}").getBytes("UTF-8"));
        zip.closeEntry();
        // The order of the entries is the only thing maskFirst changes.
        if (maskFirst) writeEntry(zip, "mask.png", compress(mask, Bitmap.CompressFormat.PNG));
        writeEntry(zip, "photo.jpg", compress(photo, Bitmap.CompressFormat.JPEG));
        if (!maskFirst) writeEntry(zip, "mask.png", compress(mask, Bitmap.CompressFormat.PNG));
        zip.close();
        return yla;
    }

    private static void writeEntry(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100; PNG ignores the value, and JPEG compresses least at it.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }
}
