/*
 * Builds the airport scene and drives its sound. The constructor sets the land's parallax distance
 * and a stepped sky line. doInit puts the sky on the root part and gathers every ground-level part
 * into one LandSeasonBook that is attached to the land. It also starts an AirportSoundController
 * when the stage model has a sound manager; doContentPlay and doDispose pass play state and
 * disposal on to that controller. The screenshot and video-capture hooks reach the planes through
 * the Runaway created in doInit, so they need doInit to have run first.
 */
package yo.lib.landscape.airport;

import rs.lib.actor.Actor2d;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;

import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.landscape.airport.city.City;
import yo.lib.landscape.airport.runaway.PlanePart;
import yo.lib.landscape.airport.runaway.Runaway;
import yo.lib.landscape.airport.terminal.Terminal;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.SkyLine;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;

public class AirportLandscape extends Landscape {
	/**
	 * Each part's distance is used both as its depth and as its parallax distance, so parts that
	 * share a distance move together when the view shifts.
	 */
	private static final float BIRDS_DISTANCE = 400;
	public static final float DISTANCE_GROUND_FRONT = 10;
	private static final float DISTANCE_GROUND_BACK = 250;
	/**
	 * Shared by the ground, signs, beacons, wind sock, pumpkin and the land itself; poles and the
	 * runway use this value plus 50, which is 250.
	 */
	private static final float DISTANCE_PARALLAX_FRONT = 200;
	public static final float DISTANCE_TREES = 400; 
	public ClassicSkyLandscapePart sky;
	private Runaway myRunaway;
	private AirportSoundController mySoundController;
	private LandSeasonBook mySeasonBook;
	
	protected void doInit () {
		// The sky goes on the root part rather than into the season book, so it stays outside the
		// seasonal land parts.
		sky = new ClassicSkyLandscapePart("sky", "land");
		getRootPart().add(sky);

		LandSeasonBook book = new LandSeasonBook("landSeasonBook");
		mySeasonBook = book;

		// One variable is reused for several parts, so it is typed as the base LandscapePart and
		// must be cast to set the winter snow flag.
		LandscapePart part = new AirCoveredPart("ground_mc", DISTANCE_GROUND_FRONT, DISTANCE_GROUND_BACK);
		((AirCoveredPart) part).snowInWinter = true;
		book.add(part);
		part.setParallaxDistance(DISTANCE_PARALLAX_FRONT);

		LandscapePart codePart = new StaticObjectPart("trees_mc", DISTANCE_TREES);
		codePart.setParallaxDistance(DISTANCE_TREES);
		book.add(codePart);

		part = new Signs();
		part.setParallaxDistance(DISTANCE_PARALLAX_FRONT);
		book.add(part);

		part = new Beacons();
		part.setParallaxDistance(DISTANCE_PARALLAX_FRONT);
		book.add(part);

		part = new Lanterns();
		part.setParallaxDistance(250);
		book.add(part);

		part = new Poles();
		part.setParallaxDistance(DISTANCE_PARALLAX_FRONT + 50);
		book.add(part);

		part = new WindSockPart();
		part.setParallaxDistance(DISTANCE_PARALLAX_FRONT);
		book.add(part);
		
		// Unlike the other parts, the city is added without a parallax distance of its own.
		City cityPart = new City();
		
		book.add(cityPart);

		Terminal terminal = new Terminal();
		terminal.setParallaxDistance(280);
		book.add(terminal);

		myRunaway = new Runaway();
		part = myRunaway;
		part.setParallaxDistance(DISTANCE_PARALLAX_FRONT + 50);
		book.add(part);
		
		// Birds take their depth and parallax from BIRDS_DISTANCE and are given "ground_mc" as the
		// part they relate to.
		BirdsPart birds = new BirdsPart(BIRDS_DISTANCE, "birds", "ground_mc");
		birds.setParallaxDistance(BIRDS_DISTANCE);
		book.add(birds);
		birds.setVectorHeight(1000);

		getLand().add(book);

		// The pumpkin is added to the book after the book is already attached to the land, at
		// fixed unscaled coordinates (310, 940).
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(DISTANCE_PARALLAX_FRONT);
		pumpkin.x = 310;
		pumpkin.y = 940;
		pumpkin.scaleRadiusPercent = 0.1f;
		pumpkin.identityScale = 1;

		book.add(pumpkin);
		
		// Without a sound manager no controller exists, and every later use checks for null.
		// setPlay comes before start so the sound begins in the landscape's current play state.
		if (getStageModel().soundManager != null) {
			mySoundController = new AirportSoundController(getStageModel());
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
	}
	
	@Override
	protected void doDispose () {
		if (mySoundController != null) {
			// Disposed and cleared before the base class disposes, so a later play toggle cannot
			// reach a released controller.
			mySoundController.dispose();
			mySoundController = null;
		}
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay (boolean value) {
		super.doContentPlay(value);
		if (mySoundController != null) {
			mySoundController.setPlay(value);
		}
	}

	public AirportLandscape () {
		setParallaxDistanceToLand(DISTANCE_PARALLAX_FRONT);
		// The sky line is a polyline across x 0 to 960; a repeated x marks a vertical step, such
		// as 150 going from 680 to 760, which traces the outline of the buildings.
		skyLine = new SkyLine(
			new Point[]{
				new Point(0, 680),
				new Point(150, 680),
				new Point(150, 760),
				new Point(225, 760),
				new Point(225, 620),
				new Point(328, 620),
				new Point(328, 730),
				new Point(390, 730),
				new Point(460, 740),
				new Point(460, 780),
				new Point(520, 780),
				new Point(520, 700),
				new Point(640, 700),
				new Point(640, 770),
				new Point(690, 770),
				new Point(690, 670),
				new Point(757, 670),
				new Point(757, 800),
				new Point(757, 810),
				new Point(960, 810)
			}
		);
	}

	@Override
	public void setupScreenshot (String stateID) {
		// Depends on myRunaway from doInit; this throws a NullPointerException if called before
		// init.
		LandscapePart part = myRunaway.getPlanesPart().getTakeOffPart();
		PlanePart plane = new PlanePart("Aerobus1");
		part.add(plane);
		Actor2d actor = plane.getActor();
		actor.name = "screenshot-plane";
		// Places the plane 50 scaled units right of the land's centre and 200 above the base line.
		// The rotation of -π/18 is -10 degrees, tilting it as if climbing, and scaleX -1 mirrors
		// the sprite.
		actor.setX(myLandPart.getWidth() /2 + 50 * getVectorScale());
		actor.setY(-200 * getVectorScale());
		actor.setRotation((float)(-Math.PI / 18));
		actor.setScaleX(-1);
		
		// Assumes the plane sprite has a child named "topLight_mc"; it is shown at half opacity
		// for the still image.
		DisplayObject lightOn = actor.getContainer().getChildByName("topLight_mc");
		lightOn.setVisible(true);	
		lightOn.setAlpha(0.5f);		
	}

	@Override
	public void setupVideoCapture (String stateID) {
		// Video capture starts one scripted take-off at once; the regular flight timer is disabled
		// while D.VIDEO_CAPTURE is set.
		myRunaway.getPlanesPart().debugTakeOff();
	}
}
