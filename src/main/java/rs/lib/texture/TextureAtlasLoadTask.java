package rs.lib.texture;

import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.DeviceProfile;
import rs.lib.json.JsonUtil;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.SimpleTextureLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

/**
 * Loads the atlas of the given name from the assets: the image "<name>.png" and its frame list
 * "<name>.json" (see TextureAtlas). With a dpiId both are read from the folder of that dpi, e.g.
 * "xhdpi/horse.png" for dpiId 3. On success getAtlas() gives the atlas, which the caller
 * disposes; on failure or cancel it stays null.
 */
public class TextureAtlasLoadTask extends CompositeTask {

    public interface Callback {
        void onReady(TextureAtlas atlas);
    }

    public int filtering = 0;
    public int dpiId = -1;

    private final PixiRenderer myRenderer;
    private final String myAtlasName;
    private JSONObject myDescription;
    private BaseTexture myBaseTexture;
    private SimpleTextureLoadTask myTextureTask;
    private TextureAtlas myAtlas;
    private final ArrayList<Callback> myCallbacks = new ArrayList<Callback>();

    public TextureAtlasLoadTask(PixiRenderer renderer, String name) {
        myRenderer = renderer;
        myAtlasName = name;
        setName("TextureAtlasLoadTask, " + name);
    }

    @Override
    protected void doInit() {
        String path = dpiId == -1 ? myAtlasName : DeviceProfile.UI_DPI_NAMES[dpiId] + "/" + myAtlasName;
        try {
            myDescription = JsonUtil.loadFromAssets(path + ".json");
        }
        catch (Exception e) {
            errorFinish(new Exception("TextureAtlasLoadTask, description can't be read, path=" + path + ".json", e));
            return;
        }

        myBaseTexture = myRenderer.createTexture(path + ".png");
        myBaseTexture.filtering = filtering;
        myBaseTexture.dpiId = dpiId;
        myTextureTask = new SimpleTextureLoadTask(myBaseTexture);
        add(myTextureTask, true);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (!isCancelled() && myError == null && myTextureTask.isSuccess()) {
            myAtlas = new TextureAtlas(myBaseTexture, myDescription);
        }
        else {
            if (!isCancelled() && myError == null) {
                myError = myTextureTask.getError();
            }
            if (myBaseTexture != null) {
                myBaseTexture.dispose();
                myBaseTexture = null;
            }
        }

        Callback[] callbacks = myCallbacks.toArray(new Callback[0]);
        myCallbacks.clear();
        for (Callback callback : callbacks) {
            callback.onReady(myAtlas);
        }
    }

    /**
     * Calls back with the atlas, or null when it could not be loaded: at once when the task has
     * finished, else when it finishes (starting it when it has not started).
     */
    public void requestAtlas(Callback callback) {
        if (isFinished()) {
            callback.onReady(myAtlas);
            return;
        }
        myCallbacks.add(callback);
        if (!isRunning()) {
            start();
        }
    }

    public TextureAtlas getAtlas() {
        return myAtlas;
    }
}
