/*
 * Holds the shared stage textures: the sky and shared landscape atlases, an aircraft sprite tree,
 * and single textures for overcast, star, wave, rain and snow. requestLoadTask builds all their
 * load tasks once, groups them under one CompositeTask and keeps each subtask in a public field.
 * Callers run the returned task and then read the results through those fields. dispose releases
 * the loaded textures and atlases and each task, and resets the fields, so a later request builds
 * everything afresh.
 */
package yo.lib.stage;

import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.SimpleTextureLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

public class YoStageCoreTextures {
	private PixiRenderer myRenderer;
	public TextureAtlasLoadTask skyAtlasTask;
	public TextureAtlasLoadTask landscapeShareAtlasTask;
	public SpriteTreeLoadTask aircraftsTask;
	public BaseTextureLoadTask overcastTextureTask;
	public BaseTextureLoadTask starTextureTask;
	public BaseTextureLoadTask waveTextureTask;
	public BaseTextureLoadTask rainTextureTask;
	public BaseTextureLoadTask snowTextureTask;
	public CompositeTask myLoadTask;
	
	public YoStageCoreTextures(PixiRenderer renderer) {
		myRenderer = renderer;
	}
	
	public void dispose() {
		// Nothing was created before requestLoadTask is first called, so dispose is then a no-op.
		if (myLoadTask == null)
			return;
		
		// Atlases are null-checked before release, while the single-texture tasks have their
		// getTexture result disposed directly.
		TextureAtlas skyAtlas = skyAtlasTask.getAtlas();
		if (skyAtlas != null)
			skyAtlas.dispose();
		skyAtlasTask.dispose();
		skyAtlasTask = null;
		
		overcastTextureTask.getTexture().dispose();
		overcastTextureTask.dispose();
		overcastTextureTask = null;

		starTextureTask.getTexture().dispose();
		starTextureTask.dispose();
		starTextureTask = null;

		waveTextureTask.getTexture().dispose();
		waveTextureTask.dispose();
		waveTextureTask = null;

		rainTextureTask.getTexture().dispose();
		rainTextureTask.dispose();
		rainTextureTask = null;

		snowTextureTask.getTexture().dispose();
		snowTextureTask.dispose();
		snowTextureTask = null;
		
		TextureAtlas atlas = landscapeShareAtlasTask.getAtlas();
		if (atlas != null)
			atlas.dispose();
		landscapeShareAtlasTask.dispose();
		landscapeShareAtlasTask = null;

		aircraftsTask.dispose();
		aircraftsTask = null;
		
		myLoadTask.dispose();
		myLoadTask = null;
	}
	
	public CompositeTask requestLoadTask() {
		// Repeated calls return the same composite task, whether or not it has run.
		if (myLoadTask == null) {
			CompositeTask loadTask = new CompositeTask();
			loadTask.setName("YoStageTextures");
	
			// The local name shadows the field, which is why the field is assigned through this.
			TextureAtlasLoadTask skyAtlasTask = new TextureAtlasLoadTask(myRenderer, "sky");
			skyAtlasTask.filtering = 2;
			loadTask.add(skyAtlasTask);
			this.skyAtlasTask = skyAtlasTask;
	
			TextureAtlasLoadTask landscapeShareAtlasTask = new TextureAtlasLoadTask(myRenderer, "landscape_share");
			landscapeShareAtlasTask.filtering = 2;
			loadTask.add(landscapeShareAtlasTask);
			this.landscapeShareAtlasTask = landscapeShareAtlasTask;
			
			// The aircraft task is only disposed later, without a separate texture release.
			this.aircraftsTask = new SimpleSpriteTreeLoadTask(myRenderer, "clip/stage/sky/aircrafts");
			loadTask.add(this.aircraftsTask);
			
			SimpleTextureLoadTask t1 = new SimpleTextureLoadTask(myRenderer, "oc1.png");
			loadTask.add(t1);
			this.overcastTextureTask = t1;
			
			t1 = new SimpleTextureLoadTask(myRenderer, "star.png");
			loadTask.add(t1);
			this.starTextureTask = t1;
			
			t1 = new SimpleTextureLoadTask(myRenderer, "wave.png");
			loadTask.add(t1);
			this.waveTextureTask = t1;
	
			t1 = new SimpleTextureLoadTask(myRenderer, "rain.png");
			loadTask.add(t1);
			this.rainTextureTask = t1;
	
			t1 = new SimpleTextureLoadTask(myRenderer, "snow.png");
			loadTask.add(t1);
			this.snowTextureTask = t1;

			myLoadTask = loadTask;
		}
		
		return myLoadTask;
	}
}
