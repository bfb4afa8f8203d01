/*
 * Stands in for the DragonBones runtime (outside code no registry serves): a small working replacement written from
 * the project's calls. A factory builds named armatures from one skeleton's data.
 *
 * Skeleton data (JSON, read by rs.lib.dragonBones.ArmatureFactoryCollectionLoadTask from <skeleton folder>/skeleton.json):
 * {
 *   "texture": "texture.png",                       optional image beside the file; frames are regions of it
 *   "armatures": [{
 *     "name": "Profile",
 *     "bones": [{"name": "Body", "x": 0, "y": -40, "rotation": 0, "scaleX": 1, "scaleY": 1,
 *                "displays": [{"name": "coat", "frame": [x, y, width, height], "x": 0, "y": 0, "pivotX": 0,
 *                              "pivotY": 0, "displays": [...]}]}],
 *     "animations": [{"name": "walk", "duration": 0.8, "loop": true,
 *                     "bones": {"LegLeft": [{"time": 0, "rotation": 0.3}, {"time": 0.4, "rotation": -0.3}]}}]
 *   }]
 * }
 * Lengths in pixels, rotation in radians, time in seconds; every number is optional (0, scales 1). A display with a
 * frame is a Sprite of that region (without a texture or frame it is a plain container); displays nest.
 */
package dragonBones;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

public class ArmatureFactory {
    private final JSONObject myData;
    private final BaseTexture myTexture;
    private final float myScale;

    public ArmatureFactory(JSONObject data, BaseTexture texture, float scale) {
        myData = data;
        myTexture = texture;
        myScale = scale;
    }

    /** A new armature, or null when the skeleton has none of that name. Its display is scaled by the factory's scale. */
    public Armature buildArmature(String name) {
        JSONArray armatures = myData.optJSONArray("armatures");
        if (armatures == null) return null;
        for (int i = 0; i < armatures.length(); i++) {
            JSONObject data = armatures.optJSONObject(i);
            if (data != null && name.equals(data.optString("name"))) return build(name, data);
        }
        return null;
    }

    private Armature build(String name, JSONObject data) {
        DisplayObjectContainer display = new DisplayObjectContainer();
        display.name = name;
        display.setScaleX(myScale);
        display.setScaleY(myScale);
        ArrayList<Bone> bones = new ArrayList<>();
        JSONArray bonesData = data.optJSONArray("bones");
        if (bonesData != null) {
            for (int i = 0; i < bonesData.length(); i++) {
                JSONObject boneData = bonesData.optJSONObject(i);
                DisplayObjectContainer boneDisplay = new DisplayObjectContainer();
                place(boneDisplay, boneData);
                addDisplays(boneDisplay, boneData.optJSONArray("displays"));
                display.addChild(boneDisplay);
                bones.add(new Bone(boneDisplay.name, boneDisplay));
            }
        }
        return new Armature(name, display, bones, data.optJSONArray("animations"));
    }

    private void addDisplays(DisplayObjectContainer parent, JSONArray displays) {
        if (displays == null) return;
        for (int i = 0; i < displays.length(); i++) {
            JSONObject data = displays.optJSONObject(i);
            JSONArray frame = data.optJSONArray("frame");
            DisplayObjectContainer display;
            if (myTexture != null && frame != null) {
                Rectangle rect = new Rectangle((float) frame.optDouble(0, 0), (float) frame.optDouble(1, 0),
                        (float) frame.optDouble(2, 0), (float) frame.optDouble(3, 0));
                display = new Sprite(new Texture(myTexture, rect));
            } else {
                display = new DisplayObjectContainer();
            }
            place(display, data);
            display.setPivotX((float) data.optDouble("pivotX", 0));
            display.setPivotY((float) data.optDouble("pivotY", 0));
            addDisplays(display, data.optJSONArray("displays"));
            parent.addChild(display);
        }
    }

    private static void place(DisplayObjectContainer display, JSONObject data) {
        display.name = data.optString("name", null);
        display.setX((float) data.optDouble("x", 0));
        display.setY((float) data.optDouble("y", 0));
        display.setRotation((float) data.optDouble("rotation", 0));
        display.setScaleX((float) data.optDouble("scaleX", 1));
        display.setScaleY((float) data.optDouble("scaleY", 1));
    }
}
