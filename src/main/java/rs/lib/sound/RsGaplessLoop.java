/*
 * Each public mutator stores its input and then calls update() or reflectVolume(), all under the
 * object's lock. update() compares the wanted state (running, loaded, playing) with the stream
 * actually held and starts, stops, pauses or resumes it to match. The load callback feeds the same
 * update, so a run(true) that comes before loading finishes takes effect when it does. The manager
 * keeps the loop registered so that its master volume and dispose reach it.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

import rs.lib.D;

/**
 * One sound looped without a gap (a SoundPool stream that repeats), read from the asset path under the manager's root
 * (extension included). It sounds while it runs (run(true)) and plays (setPlay, true at first): run(false) stops it,
 * setPlay(false) pauses it where it is. Pan and volume apply at once; the manager's volume scales them.
 */
public class RsGaplessLoop {
    /** The SoundPool stream priority, set before the loop starts. */
    public int priority = 0;

    private final RsSoundManager myManager;
    private SoundPool mySoundPool;
    private int mySoundId;
    private boolean myIsLoaded;
    /**
     * 0 means no stream is held; it is also what play returns when it fails.
     */
    private int myStreamId;
    /**
     * Tracks whether the held stream is paused, so update() can tell when it differs from
     * myIsPlay.
     */
    private boolean myIsStreamPaused;
    private boolean myIsRunning;
    private boolean myIsPlay = true;
    private float myPan = 0;
    private float myVolume = 1;

    private final SoundPool.OnLoadCompleteListener onLoadComplete = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            synchronized (RsGaplessLoop.this) {
                // Only a successful load of this loop's own sample counts; otherwise the loop
                // never starts.
                if (sampleId != mySoundId || status != 0) return;
                myIsLoaded = true;
                update();
            }
        }
    };

    public RsGaplessLoop(RsSoundManager manager, String path) {
        myManager = manager;
        // One stream at most, since the pool only ever plays this single sound.
        mySoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mySoundPool.setOnLoadCompleteListener(onLoadComplete);
        try {
            AssetFileDescriptor fd = manager.openFd(path);
            try {
                mySoundId = mySoundPool.load(fd, 1);
            } finally {
                fd.close();
            }
        } catch (IOException e) {
            D.p("RsGaplessLoop, sound not loaded, path=" + path + ", error=" + e);
        }
        manager.add(this);
    }

    public synchronized void run(boolean value) {
        myIsRunning = value;
        update();
    }

    public synchronized void setPlay(boolean value) {
        myIsPlay = value;
        update();
    }

    public synchronized void setPan(float value) {
        myPan = value;
        reflectVolume();
    }

    public synchronized void setVolume(float value) {
        myVolume = value;
        reflectVolume();
    }

    public void dispose() {
        synchronized (this) {
            if (mySoundPool == null) return;
            mySoundPool.release();
            mySoundPool = null;
            // With the stream cleared, later reflectVolume calls do nothing.
            myStreamId = 0;
        }
        myManager.remove(this);
    }

    /**
     * Called by the manager when the master volume changes, and by the pan and volume setters.
     */
    synchronized void reflectVolume() {
        if (mySoundPool == null || myStreamId == 0) return;
        mySoundPool.setVolume(myStreamId, myManager.left(myVolume, myPan), myManager.right(myVolume, myPan));
    }

    private void update() {
        if (mySoundPool == null) return;
        // Stops and forgets the stream, so the next start plays from the beginning.
        if (!myIsRunning || !myIsLoaded) {
            if (myStreamId != 0) {
                mySoundPool.stop(myStreamId);
                myStreamId = 0;
            }
            return;
        }
        if (myStreamId == 0) {
            // When paused before any stream exists, the stream is not created until play resumes.
            if (!myIsPlay) return;
            // A loop count of -1 makes SoundPool repeat the sound until it is stopped.
            myStreamId = mySoundPool.play(mySoundId, myManager.left(myVolume, myPan), myManager.right(myVolume, myPan), priority, -1, 1f);
            myIsStreamPaused = false;
        } else if (myIsPlay == myIsStreamPaused) {
            if (myIsPlay) {
                mySoundPool.resume(myStreamId);
            } else {
                mySoundPool.pause(myStreamId);
            }
            myIsStreamPaused = !myIsPlay;
        }
    }
}
