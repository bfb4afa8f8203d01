package rs.lib.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The program's sounds: the asset folder they are read from (rootPath) and the master volume that the pools and loops
 * made on this manager follow. dispose() releases the pools and loops that are still open.
 */
public class RsSoundManager {
    private final Context myContext;
    private final String myRootPath;
    private volatile float myVolume = 1;
    private final ArrayList<RsSoundPool> myPools = new ArrayList<>();
    private final ArrayList<RsGaplessLoop> myLoops = new ArrayList<>();

    public RsSoundManager(Context context, String rootPath) {
        myContext = context;
        myRootPath = rootPath;
    }

    /** 0 silent .. 1 full; running loops follow at once. */
    public void setVolume(float value) {
        if (myVolume == value) return;
        myVolume = value;
        RsGaplessLoop[] loops;
        synchronized (this) {
            loops = myLoops.toArray(new RsGaplessLoop[0]);
        }
        for (RsGaplessLoop loop : loops) {
            loop.reflectVolume();
        }
    }

    public float getVolume() {
        return myVolume;
    }

    public void dispose() {
        RsSoundPool[] pools;
        RsGaplessLoop[] loops;
        synchronized (this) {
            pools = myPools.toArray(new RsSoundPool[0]);
            loops = myLoops.toArray(new RsGaplessLoop[0]);
        }
        for (RsSoundPool pool : pools) {
            pool.dispose();
        }
        for (RsGaplessLoop loop : loops) {
            loop.dispose();
        }
    }

    /** path is relative to the root folder, extension included. */
    AssetFileDescriptor openFd(String path) throws IOException {
        return myContext.getAssets().openFd(myRootPath + "/" + path);
    }

    synchronized void add(RsSoundPool pool) {
        myPools.add(pool);
    }

    synchronized void remove(RsSoundPool pool) {
        myPools.remove(pool);
    }

    synchronized void add(RsGaplessLoop loop) {
        myLoops.add(loop);
    }

    synchronized void remove(RsGaplessLoop loop) {
        myLoops.remove(loop);
    }

    /** Left channel of a sound at volume and pan (-1 left .. 1 right), times the master volume. */
    float left(float volume, float pan) {
        return myVolume * volume * Math.min(1, 1 - pan);
    }

    float right(float volume, float pan) {
        return myVolume * volume * Math.min(1, 1 + pan);
    }
}
