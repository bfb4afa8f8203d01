package rs.lib.texture;

import rs.lib.pixi.PixiRenderer;
import rs.lib.task.CompositeTask;

/**
 * Base of the tasks that load a sprite tree: a subclass adds its loading children and sets
 * mySpriteTree when they have finished well. The tree belongs to the caller, who disposes it.
 */
public class SpriteTreeLoadTask extends CompositeTask {

    protected PixiRenderer myRenderer;
    protected SpriteTree mySpriteTree;

    public SpriteTreeLoadTask(PixiRenderer renderer) {
        myRenderer = renderer;
    }

    /**
     * Null until loaded, or when the load failed or was cancelled.
     */
    public SpriteTree getSpriteTree() {
        return mySpriteTree;
    }
}
