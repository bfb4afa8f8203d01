/*
 * doInit reads the JSON description synchronously, then creates the texture and adds a
 * SimpleTextureLoadTask as a child of this composite. doFinish then either builds the SpriteTree
 * from both results, or takes over the texture task's error and disposes the texture. A
 * description that can't be read ends the task inside doInit, before any texture is made.
 */
package rs.lib.texture;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.SimpleTextureLoadTask;
import rs.lib.task.TaskEvent;

/**
 * Loads the sprite tree at the given asset path: the image "<path>.png" and the tree's root node
 * "<path>.json" (see SpriteTree). keepInMemory keeps the pixels after upload to the GPU.
 */
public class SimpleSpriteTreeLoadTask extends SpriteTreeLoadTask {

    private final String myPath;
    private final boolean myKeepInMemory;
    private JSONObject myJson;
    private BaseTexture myBaseTexture;
    private SimpleTextureLoadTask myTextureTask;

    public SimpleSpriteTreeLoadTask(PixiRenderer renderer, String path) {
        this(renderer, path, false);
    }

    public SimpleSpriteTreeLoadTask(PixiRenderer renderer, String path, boolean keepInMemory) {
        super(renderer);
        myPath = path;
        myKeepInMemory = keepInMemory;
        setName("SimpleSpriteTreeLoadTask, " + path);
    }

    @Override
    protected void doInit() {
        try {
            myJson = JsonUtil.loadFromAssets(myPath + ".json");
        }
        catch (Exception e) {
            errorFinish(new Exception("SimpleSpriteTreeLoadTask, description can't be read, path=" + myPath + ".json", e));
            return;
        }

        myBaseTexture = myRenderer.createTexture(myPath + ".png");
        if (myKeepInMemory) {
            // The policy is set before the child task loads the texture, so it applies from the
            // first upload.
            myBaseTexture.memoryPolicy = BaseTexture.MEMORY_POLICY_KEEP;
        }
        myTextureTask = new SimpleTextureLoadTask(myBaseTexture);
        add(myTextureTask, true);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // myTextureTask is null when doInit failed or the task was cancelled before init. myError
        // or the cancel flag is then set, so the check stops before it is used.
        if (!isCancelled() && myError == null && myTextureTask.isSuccess()) {
            mySpriteTree = new SpriteTree(myBaseTexture, myJson);
            return;
        }

        if (!isCancelled() && myError == null) {
            // On cancel the error stays null. Otherwise the texture task's error is copied, so
            // getError explains the failure.
            myError = myTextureTask.getError();
        }
        // The texture is null when the description failed, because it is only created after the
        // description was read.
        if (myBaseTexture != null) {
            myBaseTexture.dispose();
            myBaseTexture = null;
        }
    }
}
