/*
 * Stands in for the DragonBones runtime (outside code no registry serves): a small working replacement written from
 * the project's calls. A bone is a named container in its armature's display; its skins are the container's children.
 */
package dragonBones;

import rs.lib.pixi.DisplayObjectContainer;

public class Bone {
    public String name;
    private final DisplayObjectContainer myDisplay;

    Bone(String name, DisplayObjectContainer display) {
        this.name = name;
        myDisplay = display;
    }

    public DisplayObjectContainer getDisplay() {
        return myDisplay;
    }

    public void setVisible(boolean value) {
        myDisplay.setVisible(value);
    }

    public boolean isVisible() {
        return myDisplay.isVisible();
    }
}
