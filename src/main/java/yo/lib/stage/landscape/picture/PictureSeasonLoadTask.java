/*
 * Builds a one-image sprite tree for a picture landscape. doInit creates a texture on the
 * renderer, attaches a PictureLandscapeTextureLoadTask builder to it and adds the task it builds
 * as a child. After the child task ends, doFinish wraps the loaded texture in a SpriteTree whose
 * single image covers the whole texture, and copies the child task's scale onto it.
 */
package yo.lib.stage.landscape.picture;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;

import yo.lib.stage.landscape.LandscapeInfo;

public class PictureSeasonLoadTask extends SpriteTreeLoadTask {

	private BaseTexture myBaseTexture;
	private LandscapeInfo myLandscapeInfo;
	private PictureLandscapeTextureLoadTask myTextureLoadTask;

	public PictureSeasonLoadTask(PixiRenderer renderer, LandscapeInfo info) {
		super(renderer);
		myLandscapeInfo = info;
	}

	@Override
	protected void doInit() {
		// When the renderer is already disposed no child task is added, so myTextureLoadTask stays
		// null and doFinish returns early.
		if (myRenderer.isDisposed()) return;
		myBaseTexture = myRenderer.createTexture();
		// The builder stays on the texture as well as being used right away to create the child
		// task.
		myBaseTexture.loadTaskBuilder = new PictureLandscapeTextureLoadTask.Builder(myBaseTexture, myLandscapeInfo);

		myTextureLoadTask = (PictureLandscapeTextureLoadTask)myBaseTexture.loadTaskBuilder.create();
		add(myTextureLoadTask);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);

		if (myTextureLoadTask == null) return;

		// On failure the error is logged and mySpriteTree is left unset.
		if (!myTextureLoadTask.isSuccess()) {
			D.severeStackTrace("PictureSeasonLoadTask was not successfull, cancelled=" + myTextureLoadTask.isCancelled() + "\nerror=" + myTextureLoadTask.getError() + "\nlandscapeInfo...\n" + myLandscapeInfo);
			return;
		}

		JSONObject json;
		try {
			// Width and height are written as quoted strings, and the region equals the full
			// texture.
			json = new JSONObject("{" +
					"\"name\":\"picture\"," +
					"\"type\":\"image\"," +
					"\"x\":\"0\"," +
					"\"y\":\"0\"," +
					"\"width\":\"" + myBaseTexture.getWidth() + "\"," +
					"\"height\":\"" + myBaseTexture.getHeight() + "\"," +
					"\"region\": " + "{\"x\":\"0\",\"y\":\"0\",\"width\":\"" + myBaseTexture.getWidth() + "\",\"height\":\"" + myBaseTexture.getHeight() + "\"}" +
					"}");
		}
		catch (JSONException e1) {
			throw new RuntimeException(e1);
		}
		mySpriteTree = new SpriteTree(myBaseTexture, json);
		// Carries the decode reduction, e.g. 0.5 when the photo was sampled to half width.
		mySpriteTree.scale = myTextureLoadTask.scale;

	}

}
