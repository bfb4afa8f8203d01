/*
 * Stands in for the DragonBones runtime (outside code no registry serves): a small working replacement written from
 * the project's calls. An armature is a display holding one container per bone, and the animation that moves them.
 */
package dragonBones;

import org.json.JSONArray;

import java.util.ArrayList;

import dragonBones.animation.Animation;
import rs.lib.pixi.DisplayObjectContainer;

public class Armature {
    public String name;
    private final DisplayObjectContainer myDisplay;
    private final ArrayList<Bone> myBones;
    private final Animation myAnimation;

    Armature(String name, DisplayObjectContainer display, ArrayList<Bone> bones, JSONArray animations) {
        this.name = name;
        myDisplay = display;
        myBones = bones;
        myAnimation = new Animation(this, animations);
    }

    public DisplayObjectContainer getDisplay() {
        return myDisplay;
    }

    /** The bone of that name, or null. */
    public Bone findBone(String name) {
        for (Bone bone : myBones) {
            if (name.equals(bone.name)) return bone;
        }
        return null;
    }

    public ArrayList<Bone> getBones() {
        return myBones;
    }

    public Animation getAnimation() {
        return myAnimation;
    }
}
