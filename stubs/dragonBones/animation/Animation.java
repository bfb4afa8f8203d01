/*
 * Stands in for the DragonBones runtime (outside code no registry serves): a small working replacement written from
 * the project's calls. The animations of one armature, one current at a time. An animation moves bones between
 * keyframes (x, y, rotation, scaleX, scaleY, linear in between; a value a keyframe leaves out stays at the bone's
 * pose); it loops or stops at its end. advanceTime moves the current one on by passedTime * timeScale.
 */
package dragonBones.animation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import dragonBones.Armature;
import dragonBones.Bone;
import rs.lib.pixi.DisplayObject;

public class Animation {
    private static final String[] KEYS = {"x", "y", "rotation", "scaleX", "scaleY"};

    public float timeScale = 1;

    private final HashMap<String, Clip> myClips = new HashMap<>();
    private Clip myClip;
    private float myTime;
    private boolean myIsPlaying;

    public Animation(Armature armature, JSONArray animations) {
        if (animations == null) return;
        for (int i = 0; i < animations.length(); i++) {
            JSONObject data = animations.optJSONObject(i);
            Clip clip = new Clip(armature, data);
            myClips.put(clip.name, clip);
        }
    }

    /** Shows the start of the named animation and plays it on. */
    public void gotoAndPlay(String name) {
        select(name);
        myIsPlaying = myClip != null;
    }

    /** Shows the start of the named animation and holds it there. */
    public void gotoAndStop(String name) {
        select(name);
        myIsPlaying = false;
    }

    public void stop() {
        myIsPlaying = false;
    }

    public boolean isPlaying() {
        return myIsPlaying;
    }

    /** Seconds; moves the current animation on whether it plays or not. */
    public void advanceTime(float passedTime) {
        if (myClip == null) return;
        myTime += passedTime * timeScale;
        if (myClip.duration <= 0) {
            myTime = 0;
        } else if (myClip.loop) {
            myTime %= myClip.duration;
            if (myTime < 0) myTime += myClip.duration;
        } else if (myTime >= myClip.duration) {
            myTime = myClip.duration;
            myIsPlaying = false;
        } else if (myTime < 0) {
            myTime = 0;
        }
        myClip.apply(myTime);
    }

    private void select(String name) {
        myClip = myClips.get(name);
        myTime = 0;
        if (myClip != null) myClip.apply(0);
    }

    private static float get(DisplayObject display, int key) {
        switch (key) {
            case 0: return display.getX();
            case 1: return display.getY();
            case 2: return display.getRotation();
            case 3: return display.getScaleX();
            default: return display.getScaleY();
        }
    }

    private static void set(DisplayObject display, int key, float value) {
        switch (key) {
            case 0: display.setX(value); break;
            case 1: display.setY(value); break;
            case 2: display.setRotation(value); break;
            case 3: display.setScaleX(value); break;
            default: display.setScaleY(value); break;
        }
    }

    private static class Clip {
        final String name;
        final float duration;
        final boolean loop;
        final ArrayList<Track> tracks = new ArrayList<>();

        Clip(Armature armature, JSONObject data) {
            name = data.optString("name");
            duration = (float) data.optDouble("duration", 0);
            loop = data.optBoolean("loop", true);
            JSONObject bones = data.optJSONObject("bones");
            if (bones == null) return;
            Iterator<String> names = bones.keys();
            while (names.hasNext()) {
                String boneName = names.next();
                Bone bone = armature.findBone(boneName);
                JSONArray frames = bones.optJSONArray(boneName);
                if (bone != null && frames != null && frames.length() != 0) tracks.add(new Track(bone.getDisplay(), frames));
            }
        }

        void apply(float time) {
            for (Track track : tracks) {
                track.apply(time);
            }
        }
    }

    /** The keyframes of one bone; each value is NaN where the keyframe leaves it out. */
    private static class Track {
        final DisplayObject display;
        final float[] pose = new float[KEYS.length];
        final float[] times;
        final float[][] values;

        Track(DisplayObject display, JSONArray frames) {
            this.display = display;
            for (int k = 0; k < KEYS.length; k++) {
                pose[k] = get(display, k);
            }
            int n = frames.length();
            times = new float[n];
            values = new float[n][KEYS.length];
            for (int i = 0; i < n; i++) {
                JSONObject frame = frames.optJSONObject(i);
                times[i] = (float) frame.optDouble("time", 0);
                for (int k = 0; k < KEYS.length; k++) {
                    values[i][k] = (float) frame.optDouble(KEYS[k], Double.NaN);
                }
            }
        }

        void apply(float time) {
            for (int k = 0; k < KEYS.length; k++) {
                set(display, k, valueAt(k, time));
            }
        }

        private float valueAt(int key, float time) {
            int before = -1;
            int after = -1;
            for (int i = 0; i < times.length; i++) {
                if (Float.isNaN(values[i][key])) continue;
                if (times[i] <= time) before = i;
                else if (after == -1) after = i;
            }
            if (before == -1 && after == -1) return pose[key];
            if (before == -1) return values[after][key];
            if (after == -1) return values[before][key];
            float t = (time - times[before]) / (times[after] - times[before]);
            return values[before][key] + (values[after][key] - values[before][key]) * t;
        }
    }
}
