package rs.lib.dragonBones;

import org.json.JSONObject;

import java.util.ArrayList;

import dragonBones.ArmatureFactory;
import rs.lib.RsSystemContext;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.SimpleTextureLoadTask;
import rs.lib.pixi.Stage;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.PathUtil;
import rs.lib.util.RsUtil;

/**
 * Loads DragonBones skeletons from assets into an ArmatureFactoryCollection (result, set when the task succeeds).
 * Each skeleton is a folder holding skeleton.json and the texture that file names; the texture loads through the
 * renderer of the current thread's Stage, so the task starts on the GL thread.
 */
public class ArmatureFactoryCollectionLoadTask extends CompositeTask {
    public ArmatureFactoryCollection result;

    private final String myDir;
    private final ArrayList<Skeleton> mySkeletons = new ArrayList<>();

    public ArmatureFactoryCollectionLoadTask(String dir) {
        myDir = dir;
        setName("ArmatureFactoryCollectionLoadTask " + dir);
    }

    /**
     * A name holding '/' is a skeleton folder of its own, a plain name a folder in the task's folder. Their armatures
     * are built at scale.
     */
    public void addSkeletons(String[] names, float scale) {
        for (String name : names) {
            mySkeletons.add(new Skeleton(name.indexOf('/') == -1 ? myDir + "/" + name : name, scale));
        }
    }

    @Override
    protected void doStart() {
        for (Skeleton skeleton : mySkeletons) {
            try {
                skeleton.data = new JSONObject(RsUtil.loadText(RsSystemContext.geti().getAssetManager().open(skeleton.path + "/skeleton.json")));
            } catch (Exception e) {
                errorFinish(new Exception("Skeleton not loaded, path=" + skeleton.path, e));
                return;
            }
            String texture = skeleton.data.optString("texture", null);
            if (texture == null) continue;
            Stage stage = Stage.getThreadInstance();
            if (stage == null) {
                errorFinish(new IllegalStateException("No Stage on this thread to load the texture of " + skeleton.path));
                return;
            }
            skeleton.textureTask = new SimpleTextureLoadTask(stage.renderer, skeleton.path + "/" + texture);
            add(skeleton.textureTask);
        }
        super.doStart();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (myIsCancelled || myError != null) return;
        ArmatureFactoryCollection collection = new ArmatureFactoryCollection();
        for (Skeleton skeleton : mySkeletons) {
            BaseTexture texture = null;
            if (skeleton.textureTask != null) {
                if (skeleton.textureTask.getError() != null) {
                    myError = skeleton.textureTask.getError();
                    return;
                }
                texture = skeleton.textureTask.getTexture();
            }
            collection.add(PathUtil.getLastSegment(skeleton.path), new ArmatureFactory(skeleton.data, texture, skeleton.scale));
        }
        result = collection;
    }

    private static class Skeleton {
        final String path;
        final float scale;
        JSONObject data;
        SimpleTextureLoadTask textureTask;

        Skeleton(String path, float scale) {
            this.path = path;
            this.scale = scale;
        }
    }
}
