package rs.lib.pixi;

/**
 * A display object that draws itself with its own GL code. The renderer calls doInit() once per
 * GL context before the first doRender().
 */
public abstract class CustomRenderable extends DisplayObject {

    public CustomRenderable() {
        myRenderable = true;
    }

    protected abstract void doInit();

    /**
     * Draws the object; the world transform and world alpha are up to date.
     */
    protected abstract void doRender(PixiRenderer renderer, float[] projMatrix);

    @Override
    protected void doDispose() {
        Stage s = stage != null ? stage : Stage.getThreadInstance();
        if (s != null && s.renderer != null) {
            s.renderer.onCustomRenderableDispose(this);
        }
    }
}
