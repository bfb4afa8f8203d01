package rs.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import rs.lib.D;
import rs.lib.gl.TextureUtil;

/**
 * Decoded bitmaps shared by path, from the assets or from files. Each requestBitmap counts one
 * user of the bitmap and loads it when it is not cached; each releaseBitmap takes one away, and the
 * last one frees the pixels and drops the bitmap from the cache. Safe to call from any thread.
 */
public class BitmapManager {
    private static BitmapManager ourInstance;

    public static BitmapManager instantiate(Context context) {
        ourInstance = new BitmapManager(context);
        return ourInstance;
    }

    public static BitmapManager geti() {
        return ourInstance;
    }

    private static class Entry {
        final PixelBuffer pixelBuffer;
        int count = 0;

        Entry(PixelBuffer pixelBuffer) {
            this.pixelBuffer = pixelBuffer;
        }
    }

    private final Context myContext;
    private final HashMap<String, Entry> myEntries = new HashMap<String, Entry>();

    private BitmapManager(Context context) {
        myContext = context;
    }

    /**
     * The cached bitmap, or null when nobody holds it; counts no user.
     */
    public synchronized PixelBuffer getBitmap(String path, boolean isAssets) {
        Entry entry = myEntries.get(formatKey(path, isAssets));
        return entry == null ? null : entry.pixelBuffer;
    }

    /**
     * Counts one more user of the bitmap, loading it first when it is not cached (slow: off the GL
     * thread). Throws a RuntimeException when the image can't be read or decoded.
     */
    public PixelBuffer requestBitmap(String path, boolean isAssets) {
        String key = formatKey(path, isAssets);
        synchronized (this) {
            Entry entry = myEntries.get(key);
            if (entry != null) {
                entry.count++;
                return entry.pixelBuffer;
            }
        }

        // Decoded outside the lock so other threads are not held up meanwhile.
        PixelBuffer loaded = load(path, isAssets);

        synchronized (this) {
            Entry entry = myEntries.get(key);
            if (entry == null) {
                entry = new Entry(loaded);
                myEntries.put(key, entry);
            }
            else {
                // another thread loaded it meanwhile
                loaded.release();
            }
            entry.count++;
            return entry.pixelBuffer;
        }
    }

    public synchronized void releaseBitmap(String path, boolean isAssets) {
        String key = formatKey(path, isAssets);
        Entry entry = myEntries.get(key);
        if (entry == null) {
            D.severe("BitmapManager.releaseBitmap(), bitmap is not requested, path=" + path + ", isAssets=" + isAssets);
            return;
        }
        entry.count--;
        if (entry.count == 0) {
            myEntries.remove(key);
            entry.pixelBuffer.release();
        }
    }

    public synchronized void dump() {
        String text = "BitmapManager, " + myEntries.size() + " bitmaps";
        for (Map.Entry<String, Entry> e : myEntries.entrySet()) {
            Entry entry = e.getValue();
            text += "\n" + e.getKey() + ", " + entry.pixelBuffer.getWidth() + "x" + entry.pixelBuffer.getHeight() + ", count=" + entry.count;
        }
        D.p(text);
    }

    private String formatKey(String path, boolean isAssets) {
        return (isAssets ? "assets:" : "file:") + path;
    }

    private PixelBuffer load(String path, boolean isAssets) {
        Bitmap bitmap;
        try {
            InputStream in = isAssets ? myContext.getAssets().open(path) : new FileInputStream(path);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException("BitmapManager, can't read bitmap, path=" + path + ", isAssets=" + isAssets, e);
        }
        if (bitmap == null) {
            throw new RuntimeException("BitmapManager, can't decode bitmap, path=" + path + ", isAssets=" + isAssets);
        }

        PixelBuffer pixelBuffer = TextureUtil.createPixelBufferFromBitmap(bitmap);
        bitmap.recycle();
        return pixelBuffer;
    }
}
