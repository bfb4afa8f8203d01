/*
 * A Task bound to one BaseTexture; Builder subclasses, stored in BaseTexture.loadTaskBuilder,
 * create these tasks for their texture.
 */
package rs.lib.pixi;

import rs.lib.task.Task;

public class BaseTextureLoadTask extends Task {
    public static abstract class Builder {
        public abstract BaseTextureLoadTask create();
    }
    public final BaseTexture myBaseTexture;

    protected BaseTextureLoadTask(BaseTexture baseTexture) {
        myBaseTexture = baseTexture;
    }

    public BaseTexture getTexture() {
        return myBaseTexture;
    }
}
