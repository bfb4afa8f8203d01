/*
 * Animates a foreground layer of flowers as wind-driven vertical sticks. When content attaches,
 * every flower inside every group of the content sprite becomes a VerticalStick. A
 * DynamicWindModel bound to the stage model supplies the wind speed, which becomes one force
 * shared by all sticks. Weather changes recompute force, play state and tint, and light changes
 * only retint. Play toggling is forwarded to the sticks and the wind model, layout centers and
 * scales the content to the land, and parallax offsets the whole part.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.PhysicsUtil;
import rs.lib.physics.VerticalStick;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class FlowerForegroundPart extends SeasonBook {
	/**
	 * Distance used to look up the color transform for every flower.
	 */
	private static final float DISTANCE = 10;
	
	/**
	 * Each wind model change pushes the freshly computed force to every existing stick.
	 */
	private EventListener onWindSpeedChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myWindForce = computeWindForce();
			int n = mySticks.size();
			for (int i = 0; i < n; i++) {
				VerticalStick stick = mySticks.get(i);
				stick.setForce(getStickForce());
			}
		}
	};
    

    private float myWindForce = 0;
    private float myParallaxDistance = 100;
    
	private ArrayList<VerticalStick> mySticks = new ArrayList<VerticalStick>();
	private ArrayList<Float> myGroupXs = new ArrayList<Float>();
	
	private DynamicWindModel myWindModel = new DynamicWindModel();

	public FlowerForegroundPart(String name) {
		super(name);
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		myWindModel.dispose();
		myWindModel = null;

	}

	@Override
	protected void doAttach() {
		// The wind model is bound to the stage model and listening before the superclass attach
		// runs, and parallax is applied after it.
		myWindModel.setStageModel(stageModel);
        myWindModel.onChange.add(onWindSpeedChange);
        myWindModel.setPlay(isPlay());
		super.doAttach();
		reflectParallax();
	}

	@Override
	protected void doDetach() {
        myWindModel.onChange.remove(onWindSpeedChange);
        super.doDetach();
	}

	@Override
	protected void doContentAttach() {
		attachSticks();
		update();
		layout();
	}

	@Override
	protected void doContentDetach() {
		detachSticks();
		myGroupXs.clear();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		if (delta.all || delta.weather) {
			update();
		} else if (delta.light) {
			updateLight();
		}
	}


	@Override
	protected void doReflectParallax() {
        Landscape landscape = myLandscape;
        // The projected shift is multiplied by the land's horizontal scale, so the offset follows
        // how the land is displayed.
        float sf = landscape.getLand().getDob().getScaleX();
        
        Point shift = getLandscape().projectShiftAtDistance(myParallaxDistance);
        DisplayObject dob = getDob();
        dob.setX(sf * shift.x);
        dob.setY(sf * shift.y);
	}

	
	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			VerticalStick stick = mySticks.get(i);
			stick.setPlay(value);
		}
		myWindModel.setPlay(value);
	}
	
	@Override
	protected void doLayout () {
		if (getContentDob() != null) {
			layoutSticks();
		} 
	}
	
	private void layoutSticks () {
		Landscape landscape = getLandscape();
		float imageWidth = landscape.getLand().getWidth();
		// Centers the scaled land image horizontally and pins the content origin to the bottom of
		// the landscape. For example, width 800, image 1000 and scale 0.5 give x = 400 - 250 =
		// 150.
		getContentDob().setX(landscape.getWidth()/2 - imageWidth*landscape.getContentScale() / 2);
		getContentDob().setY(landscape.getHeight());
		float scale = landscape.getContentScale();
		getContentDob().setScaleX(scale);
		getContentDob().setScaleY(scale);
	}

	private void update() {
		myWindForce = computeWindForce();

		updateSticks();
	}

	private void updateSticks() {
        boolean play = isPlay();
        float[] ctv = Stage.getThreadInstance().v;
        stageModel.findColorTransform(ctv, DISTANCE);
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			VerticalStick stick = mySticks.get(i);
            stick.setPlay(play);
            // Paused sticks are reset on each update, while playing sticks keep their motion and
            // only receive the new force.
            if (!play) {
                stick.reset();
            }
			stick.setForce(myWindForce);
			CtvUtil.fill(stick.getSprite(), ctv);
		}
	}
	
	private void updateLight() {
		float[] ctv = Stage.getThreadInstance().v;
		stageModel.findColorTransform(ctv, DISTANCE);
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			VerticalStick stick = mySticks.get(i);
			CtvUtil.fill(stick.getSprite(), ctv);
		}
	}

	private void attachSticks() {
		// Expects a two-level tree: the content's children are group containers, and each group's
		// children are the flowers. Null children are logged and skipped.
		List<DisplayObject> groups = getContentDob().children;
		int n = groups.size();
		for (int i = 0; i < n; i++) {
			DisplayObjectContainer groupSprite = (DisplayObjectContainer)groups.get(i);
			int m = groupSprite.children.size();
			for (int j = 0; j < m; j++) {
				DisplayObject flowSprite = groupSprite.getChildAt(j);
				if (flowSprite == null) {
					D.severe("FlowerForegroundPart.attachSticks()");
					continue;
				}
				VerticalStick stick = createStick(flowSprite);
				mySticks.add(stick);
			}
		}
	}
	private VerticalStick createStick(DisplayObject sprite) {
		VerticalStick stick = new VerticalStick(sprite);
		stick.setName(sprite.name);
		// Each stick gets a random tension between 4 and 12, so the flowers do not share one
		// tension.
		stick.setTensionK((float) ( 4 + Math.random() * 8));
		stick.setSpeedDragFactor(0.9f);
        return stick;
	}

	private void detachSticks() {
		int n = mySticks.size();
		for (int i = 0; i < n; i++) {
			VerticalStick stick = mySticks.get(i);
            stick.dispose();
        }
		mySticks.clear();
	}
	
	private float computeWindForce() {
		float windSpeed = myWindModel.getSpeed();
        // A NaN speed from the wind model is treated as calm and gives zero force.
        return Float.isNaN(windSpeed) ? 0 : PhysicsUtil.computeWindForce(windSpeed, 1.5f);
	}
	
	private float getStickForce() {
		return myWindForce;
	}

	@Override
	public void setParallaxDistance(float value) {
		// Only stores the value; the new distance takes effect on the next parallax reflection.
		myParallaxDistance = value;
	}

}
