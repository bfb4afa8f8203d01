package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import rs.lib.D;

/**
 * Short sounds over one Android SoundPool. A sound is named by its asset path under the manager's root, without the
 * extension (".ogg" is added); each is loaded once, at its first request. A sound started before its load completes
 * plays when it does. While not playing (setPlay(false)) running sounds pause and new ones are not started.
 */
public class RsSoundPool {
    private static final int MAX_STREAMS = 8;
    private static final String EXTENSION = ".ogg";

    private final RsSoundManager myManager;
    private SoundPool mySoundPool;
    private final HashMap<String, Integer> mySoundIds = new HashMap<>();
    private final HashSet<Integer> myLoadedIds = new HashSet<>();
    private final ArrayList<Sound> myWaiting = new ArrayList<>();
    private boolean myIsPlay = true;

    private final SoundPool.OnLoadCompleteListener onLoadComplete = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            synchronized (RsSoundPool.this) {
                if (mySoundPool == null) return;
                if (status == 0) myLoadedIds.add(sampleId);
                else mySoundIds.values().remove(sampleId);
                for (int i = 0; i < myWaiting.size(); ) {
                    Sound sound = myWaiting.get(i);
                    if (sound.mySoundId != sampleId) {
                        i++;
                        continue;
                    }
                    myWaiting.remove(i);
                    if (status == 0) play(sound);
                }
            }
        }
    };

    public RsSoundPool(RsSoundManager manager) {
        myManager = manager;
        mySoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        mySoundPool.setOnLoadCompleteListener(onLoadComplete);
        manager.add(this);
    }

    public synchronized Sound requestSound(String name) {
        Integer id = mySoundIds.get(name);
        if (id == null) {
            id = load(name + EXTENSION);
            mySoundIds.put(name, id);
        }
        return new Sound(this, id);
    }

    public void startSound(String name) {
        requestSound(name).start();
    }

    public synchronized void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        if (mySoundPool == null) return;
        if (value) {
            mySoundPool.autoResume();
        } else {
            myWaiting.clear();
            mySoundPool.autoPause();
        }
    }

    public void dispose() {
        synchronized (this) {
            if (mySoundPool == null) return;
            mySoundPool.release();
            mySoundPool = null;
            myWaiting.clear();
        }
        myManager.remove(this);
    }

    /** The SoundPool id of the sound, 0 when it can't be had. */
    private int load(String path) {
        if (mySoundPool == null) return 0;
        try {
            AssetFileDescriptor fd = myManager.openFd(path);
            try {
                return mySoundPool.load(fd, 1);
            } finally {
                fd.close();
            }
        } catch (IOException e) {
            D.p("RsSoundPool, sound not loaded, path=" + path + ", error=" + e);
            return 0;
        }
    }

    private synchronized void start(Sound sound) {
        if (mySoundPool == null || !myIsPlay || sound.mySoundId == 0) return;
        if (myLoadedIds.contains(sound.mySoundId)) {
            play(sound);
        } else {
            myWaiting.add(sound);
        }
    }

    private void play(Sound sound) {
        mySoundPool.play(sound.mySoundId, myManager.left(sound.volume, sound.pan), myManager.right(sound.volume, sound.pan), 1, 0, 1f);
    }

    /**
     * One play of a sound of the pool: set pan (-1 left .. 1 right) and volume (0..1), then start().
     */
    public static class Sound {
        public float pan = 0;
        public float volume = 1;
        private final RsSoundPool myPool;
        private final int mySoundId;

        private Sound(RsSoundPool pool, int soundId) {
            myPool = pool;
            mySoundId = soundId;
        }

        public void start() {
            myPool.start(this);
        }
    }
}
