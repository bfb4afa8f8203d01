/*
 * Draws the lit windows of a row of distant buildings at distance 1200. On attach it creates a
 * BuildingLights layer and fills its window sheet with fixed grids of windows, each given a random
 * distant-window color and scaled by the landscape's vector scale. It then completes the sheet and
 * runs update. Stage model changes either refresh moment, location and tint together, or the tint
 * alone. The tint comes from distance-based color transforms for the body, an optional snow child
 * and the lights, and the play state goes straight to the lights.
 */
package yo.lib.landscape.americana;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class Ozerki extends LandscapePart {
	public static final float DISTANCE = 1200;
	private BuildingLights myLights;
	/**
	 * Reused by updateLight as the target array for the "light" color lookup, so each call fills
	 * the same vector.
	 */
	private float[] colorVector = CtvUtil.createVector();
	private BuildingWindowSheet mySheet;
	/**
	 * Every window coordinate and size is multiplied by this value, so it must be set before any
	 * building is added; at its default of zero every window would collapse to the origin.
	 */
	private float vectorScale;

	public Ozerki() {
		super("ozerki");
		setDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		
		// 205 equals the number of addWindow calls the addBuilding methods make: 15, 50, 24, 8,
		// 36, 8, 16 and 48.
		myLights = new BuildingLights(205);
		mySheet = myLights.windowSheet;

		myLights.name = "ozerki_lights";
		getContentDob().addChild(myLights);
		
		// Must run before the addBuilding calls, which all read vectorScale.
		vectorScale = getVectorScale();
		addBuilding1();
		addBuilding2();
		addBuilding3();
		addBuilding4();
		addBuilding6();
		addBuilding7();
		addBuilding8();
		addBuilding9();

		// The sheet is completed only after every window is added; update then gives the lights
		// the current moment and location and applies the tint.
		mySheet.complete();
		update();
	}
	
	@Override
	protected void doDetach() {
		getContentDob().removeChild(myLights);
		myLights = null;
		myDob.dispose();
		myDob = null;
	}
	
	@Override
	protected void doPlay(boolean newValue) {
		myLights.setPlay(newValue);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A full change resets moment and location as well as the tint; a light-only change
		// retints without touching the lights' moment.
		if (delta.all) update();
		else if (delta.light) updateLight();
	}
	
	private void update() {
		myLights.setMoment(stageModel.moment);
		myLights.setLocationInfo(stageModel.getLocation().getInfo());
		updateLight();
	}

	private void updateLight() {
		// Falls back to myDob when there is no content container; otherwise the named "body" child
		// gets the tint, and a "snow" child, if present, gets the snow-specific transform.
		DisplayObject body = myDob;
		DisplayObjectContainer content = getContentDob();
		if (content != null) {
			body = content.getChildByName("body");
			DisplayObject snow = content.getChildByName("snow");
			if (snow != null) {
				setDistanceColorTransform(snow, DISTANCE, "snow");
			}
		}
		setDistanceColorTransform(body, DISTANCE);
		float[] ctv = colorVector;
		// The "light" key fills colorVector with the transform handed to the lights, separate from
		// the body tint.
		stageModel.findColorTransform(ctv, DISTANCE, "light");
		myLights.updateAirColorTransform(ctv);
	}
	
private void addBuilding1 () {
		
		// Each block places a grid: bx,by is the first window's top-left, and oe and os are the
		// left edge of the next column and the top of the next row, so hm and vm are the gaps.
		// Here hm = 24 - (8.3 + 14.45) = 1.25 and vm = 56.1 - (41.1 + 6.9) = 8.1, giving a 15.7 by
		// 15 pitch, all times vectorScale.
		float bx = 8.3f*vectorScale;
		float by = 41.1f*vectorScale;
		float oe = 24f*vectorScale;
		float os = 56.1f*vectorScale;
		float ww = 14.45f*vectorScale;
		float wh = 6.9f*vectorScale;
		float hm = oe-(bx+ww);
		float vm = os-(by+wh);
		// by advances once per row while x restarts at bx; window sizes are rounded up with ceil,
		// but positions keep their fractional values.
		for (int i=0; i<3; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<2; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}

		bx = 44.7f*vectorScale;
		by = 45.75f*vectorScale;
		oe = 60.25f*vectorScale;
		os = 61.75f*vectorScale;
		ww = 14.3f*vectorScale;
		wh = 7.8f*vectorScale;
		hm = oe-(bx+ww);
		vm = os-(by+wh);
		for (int i=0; i<3; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<3; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
	}
	
private void addBuilding2 () {
		
		float bx = 199.65f*vectorScale;
		float by = 40.05f*vectorScale;
		float os = 55.05f*vectorScale;
		// Ten columns share a band 95.95 wide with no gap, so each window is 9.595 wide before
		// ceil, which can make neighbours overlap by less than one unit.
		float ww = 95.95f*vectorScale/10;
		float wh = 6.95f*vectorScale;
		float hm = 0f;
		float vm = os-(by+wh);
		for (int i=0; i<5; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<10; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
			// After rows 1 and 2 the next row drops one extra unit, which is not scaled by
			// vectorScale.
			if (i==1)
				by += 1f;
			if (i==2)
				by += 1f;
		}
	}
	
	private void addBuilding3 () {
		
		float bx = 323.0f*vectorScale;
		float by = 25.05f*vectorScale;
		float os = 40.05f*vectorScale;
		int cols = 8;
		// Eight columns across 67.65 give 8.45625 per window, in three rows at a pitch of 15.
		float ww = 67.65f*vectorScale/cols;
		float wh = 6.65f*vectorScale;
		float hm = 0f;
		float vm = os-(by+wh);
		
		for (int i=0; i<3; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<cols; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
	}

	private void addBuilding4 () {
		
		float bx = 506.45f*vectorScale;
		float by = 20.5f*vectorScale;
		float os = 34.5f*vectorScale;
		int cols = 1;
		float ww = 9.65f*vectorScale/cols;
		float wh = 6.0f*vectorScale;
		float hm = 0;
		float vm = os-(by+wh);
		
		// Each of the two rows holds one window at 506.45 and three more starting at 525.65, all
		// 9.65 wide; the rows are 14 apart.
		for (int i=0; i<2; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<cols; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			// second group of windows on the same row, same window size
			x = 525.65f*vectorScale;
			for (int j=0; j<3; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
	}

	private void addBuilding6() {
		
		float bx = 568.75f*vectorScale;
		float by = 6.0f*vectorScale;
		float os = 21.0f*vectorScale;
		int cols = 12;
		// 91.5 / 12 = 7.625 per window, in three rows 15 apart.
		float ww = 91.5f*vectorScale/cols;
		float wh = 7.65f*vectorScale;
		float hm = 0;
		float vm = os-(by+wh);
		
		for (int i=0; i<3; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<cols; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
	}

	private void addBuilding7() {
		
		float bx = 725.1f*vectorScale;
		float by = 46.7f*vectorScale;
		float oe = 756.5f*vectorScale;
		float os = 61.7f*vectorScale;
		float ww = 22.3f*vectorScale;
		float wh = 6.5f*vectorScale;
		float hm = oe-(bx+ww);
		float vm = os-(by+wh);
		
		// Four rows of two windows; the column pitch is 756.5 - 725.1 = 31.4 and the row pitch is
		// 15.
		for (int i=0; i<4; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<2; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
	}
	
	private void addBuilding8() {
		
		float bx = 1009.35f*vectorScale;
		float by = 54.45f*vectorScale;
		float oe = 1024.8f*vectorScale;
		float os = 66.45f*vectorScale;
		float ww = 14.2f*vectorScale;
		float wh = 6.1f*vectorScale;
		float hm = oe-(bx+ww);
		float vm = os-(by+wh);
		
		for (int i=0; i<4; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<3; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
		// A second block of two rows by two, with a pitch of 14.05 across and 12 down.
		bx = 1063.95f*vectorScale;
		by = 49.7f*vectorScale;
		oe = 1078.0f*vectorScale;
		os = 61.7f*vectorScale;
		
		ww = 12.9f*vectorScale;
		wh = 6.0f*vectorScale;
		hm = oe-(bx+ww);
		vm = os-(by+wh);
		
		for (int i=0; i<2; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<2; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
	}

	private void addBuilding9() {
		
		float bx = 1142.9f*vectorScale;
		float by = 40.3f*vectorScale;
		float os = 54.3f*vectorScale;
		int cols = 8;
		// 55.7 / 8 = 6.9625 per window, in six rows at a pitch of 14.
		float ww = 55.7f*vectorScale/cols;
		float wh = 7.05f*vectorScale;
		float hm = 0;
		float vm = os-(by+wh);
		
		for (int i=0; i<6; i++) {
			float x = bx;
			float y = by;				
			for (int j=0; j<cols; j++) {
				mySheet.currentRoomCount++;
				int rc = BlFactory.randomiseDistantWindowColor();
				mySheet.addWindow(rc, x, y, (float)Math.ceil(ww), (float)Math.ceil(wh));
				x += ww+hm;
			}
			by += wh+vm;
		}
	}
}
