/*
 * Builds an American street scene: the constructor fixes parallax settings, and doInit assembles
 * parts into a season book, with parallax distances falling from far to near. streetLife holds the
 * street actors and is read by the halloween part and by both staging methods. A wind model and,
 * when a sound manager exists, a sound controller follow the landscape's play state through
 * doContentPlay and are released in doDispose. setupScreenshot and setupVideoCapture clear the
 * street and stage a fixed arrangement of vehicles, people and animals; only the video version
 * starts them moving.
 */
package yo.lib.landscape.americana;

import dragonBones.Armature;
import dragonBones.animation.Animation;

import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.effects.newyearTree.NewyearTreePart;
import yo.lib.landscape.americana.firstLine.HouseLine1;
import yo.lib.landscape.americana.secondLine.HouseLine2;
import yo.lib.landscape.americana.street.AmericanaStreetLife;
import yo.lib.sound.americana.AmericanaSoundController;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.stage.util.DynamicWindModel;
import yo.lib.town.bike.Bike;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarStreet;
import yo.lib.town.car.FordCrown;
import yo.lib.town.car.Mustang;
import yo.lib.town.car.Pobeda;
import yo.lib.town.car.SchoolBus;
import yo.lib.town.car.Taxi;
import yo.lib.town.cat.Cat;
import yo.lib.town.cat.CatBody;
import yo.lib.town.dog.Dog;
import yo.lib.town.dog.DogBody;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.man.NewMan;
import yo.lib.town.motorbike.Harley;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.town.street.MenController;
import yo.lib.town.street.MotorbikesController;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

public class AmericanaLandscape extends Landscape {
	/**
	 * Units per metre at vector scale 1; doInit multiplies this by the vector scale to get
	 * pixelsPerMeter.
	 */
	public static final float PIXELS_PER_METER = 3.967742f;
	/**
	 * Defines concrete land plane
	 */
	public static final float STREET_PARALLAX_DISTANCE = 220; 
	/**
	 * Distance of the second house line and the far end of ground2's parallax range;
	 * AmericanaProjector also rescales far street depths onto the span from the street distance to
	 * this one.
	 */
	public static final float SECOND_LINE_PARALLAX_DISTANCE = 275; 
	private static final float DISTANCE_BIRDS = 400;
	/**
	 * Front and back distances of the two ground strips: ground1 spans 150 to 250 and ground2
	 * spans 250 to 280, so they meet at 250.
	 */
	public static final float DISTANCE_GROUND1_FRONT = 150;
	private static final float DISTANCE_GROUND1_BACK = 250;
	private static final float DISTANCE_GROUND2_BACK = 280;
	
	private DynamicWindModel myWindModel;
	public ClassicSkyLandscapePart sky;
	public AmericanaStreetLife streetLife;
	public HouseLine1 houseLine1;
	public HouseLine2 houseLine2;
	private AmericanaSoundController mySoundController;
	private LandSeasonBook myLandSeasonBook;

	public AmericanaLandscape() {
		setParallaxFocalLength(1);
		// Land parallax is measured at the street distance, the same distance streetLife and
		// ground1 use.
		setParallaxDistanceToLand(STREET_PARALLAX_DISTANCE);
		setLandParallaxRadiusVector(40, 10);
		setFlashScale(1.0666667f);
	}
	
	@Override
	protected void doInit() {
		// Must be set before the parts below, since the new year tree and snowman depths are
		// computed from it; e.g. vector scale 2 gives about 7.94.
		pixelsPerMeter = PIXELS_PER_METER*getVectorScale();
		myWindModel = new DynamicWindModel();
		myWindModel.setStageModel(getStageModel());
		myWindModel.setPlay(this.isPlay());
		
		sky = new ClassicSkyLandscapePart("sky", "land");
		getRootPart().add(sky);
		
		LandSeasonBook book = new LandSeasonBook("landSeasonBook");
		myLandSeasonBook = book;
		myLandPart.add(book);
		
		book.add(new Mountains());
		
		// Distances set from here on fall from 700 to 220 as parts are added.
		LandscapePart part = new Ozerki();
		part.setParallaxDistance(700);
		book.add(part);
		
		LandscapePart trees = new Trees();
		trees.setParallaxDistance(500);
		book.add(trees);

		book.add(new WaterPump());
		book.add(new WaterTower());

		houseLine2 = new HouseLine2("secondLine");
		houseLine2.setParallaxDistance(SECOND_LINE_PARALLAX_DISTANCE);
		book.add(houseLine2);
		
		// ground2 is added to houseLine2 rather than the book, with its parallax running from the
		// street distance near to the second line distance far.
		AirCoveredPart ground2 = new AirCoveredPart("ground2", DISTANCE_GROUND1_BACK, DISTANCE_GROUND2_BACK);
		ground2.snowInWinter = true;
		ground2.setParallaxDistance(SECOND_LINE_PARALLAX_DISTANCE);
		ground2.setNearParallaxDistance(STREET_PARALLAX_DISTANCE);
		houseLine2.add(ground2);
		
		AirCoveredPart ground1 = new AirCoveredPart("ground1", DISTANCE_GROUND1_FRONT, DISTANCE_GROUND1_BACK);
		ground1.snowInWinter = true;
		ground1.setParallaxDistance(STREET_PARALLAX_DISTANCE);
		book.add(ground1);
		
		streetLife = new AmericanaStreetLife("streetLife");
		streetLife.setParallaxDistance(STREET_PARALLAX_DISTANCE);
		book.add(streetLife);
		
		houseLine1 = new HouseLine1();
		// The front house line is added to streetLife, not the book.
		streetLife.add(houseLine1);
		
		BirdsPart birds = new BirdsPart(DISTANCE_BIRDS, "birds", "secondLine");
		// NaN is given in place of a parallax distance; DISTANCE_BIRDS goes in through the
		// constructor.
		birds.setParallaxDistance(Float.NaN);
		birds.birdType = "crow";
		book.add(birds);
		birds.setVectorHeight(150);
		
		NewyearTreePart newyearTree = new NewyearTreePart(224, "newyearTree", "shadow");
		newyearTree.vectorX = 578;
		newyearTree.vectorY = 1135;
		// Pseudo-z repeats the 224 passed to the constructor, in pixels: about 888.8 at vector
		// scale 1.
		newyearTree.setPseudoZ(224*pixelsPerMeter);
		streetLife.add(newyearTree);
		
		SnowmanPart snowman = new SnowmanPart("snowman", "shadow");
		snowman.scale = 0.6f*getVectorScale();
		snowman.vectorX = 450;
		snowman.vectorY = 1130;
		// The same 226 sets both pseudo-z and distance, about 896.7 pixels at vector scale 1.
		snowman.setPseudoZ(226f*pixelsPerMeter);
		snowman.setDistance(226);
		streetLife.add(snowman);
		
		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new Range(500, 850);
		airplanes.distanceRange = new Range(500, 2500);
		book.add(airplanes);
		
		// Sits inside streetLife; the halloween part reads this landscape's streetLife field,
		// which is set above.
		streetLife.add(new AmericanaHalloweenPart());
		
		// Sound is optional: without a sound manager mySoundController stays null, which doDispose
		// and doContentPlay check.
		if (getStageModel().soundManager != null) {
			mySoundController = new AmericanaSoundController(getStageModel(), myWindModel);
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
	}

	@Override
	protected void doDispose() {
		myWindModel.dispose();
		myWindModel = null;
		
		if (mySoundController != null) {
			mySoundController.dispose();
			mySoundController = null;
		}
		
		houseLine1 = null;
		houseLine2 = null;
		streetLife = null;
	}

	protected void doContentPlay(boolean b) {
		// Base play handling runs first, then the wind model and sound follow the same flag.
		super.doContentPlay(b);
		
		myWindModel.setPlay(b);
		if (mySoundController != null) {
			mySoundController.setPlay(b);
		}
	}
	
	public DynamicWindModel getWindModel() {
		return myWindModel;
	}

	public LandSeasonBook getLandSeasonBook() {
		return myLandSeasonBook;
	}

	
	@Override
	public void setupScreenshot(String screenshotOptions) {
		// Clears the street before staging; the men controller is then saturated with 15.
		streetLife.clear();
		MenController menController = streetLife.getMenController();
		menController.saturate(15);
		
		CarStreet buSt = (CarStreet)streetLife.streets.get(0);
		
		StreetLocation carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[1];
		// Positions are vector units times the vector scale; e.g. at vector scale 2 the bus sits
		// at x 360.
		carLoc.x = 1*180*getVectorScale();
		
		Car bus = new SchoolBus(streetLife);
		bus.setStreetLocation(carLoc);
		
		carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[0];
		carLoc.x = 1*520*getVectorScale();
		Car puu = new Pobeda(streetLife);
		puu.setColor(0x577ba3);
		puu.setStreetLocation(carLoc);
		
		buSt = (CarStreet)streetLife.streets.get(0);
		carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[0];
		carLoc.x = 1*900*getVectorScale();
		
		FordCrown polc = new FordCrown(streetLife);
		polc.police = true;
		polc.setStreetLocation(carLoc);
		// Unlike the other staged cars, the police car gets the stage ticker and play state, and
		// its beacon is switched on.
		polc.setTicker(getStageModel().ticker);
		polc.setPlay(true);
		polc.setBeaconOn(true);
		
		carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[1];
		carLoc.x = 1090*getVectorScale();
		Car taxi = new Taxi(streetLife);

		((Taxi)taxi).taxi = false;
		taxi.setColor(0xd1789b);
		taxi.setStreetLocation(carLoc);
		
		buSt = (CarStreet)streetLife.streets.get(3);
		
		buSt = (CarStreet)streetLife.streets.get(3);
		carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[0];
		carLoc.x = 825*getVectorScale();
		Car savr = new Mustang(streetLife);
		savr.setColor(0x65a357);
		savr.setStreetLocation(carLoc);
		
		// The cat stands at road 1's z2 in profile, facing direction 1.
		Cat cat = (Cat)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "cat");
		cat.vectorScale = 0.50f*getVectorScale();
		cat.setDirection(1);
		Street road = streetLife.streets.get(1);
		CatBody catBody = cat.getCatBody();
		catBody.setStyle(CatBody.BLACK);
		catBody.selectArmature("Profile");
		cat.setX(800f*getVectorScale());
		cat.setZ(road.z2 - 0f*getVectorScale());
		streetLife.addActor(cat);
		
		// Walker on road 1 facing direction 2, with the default animation stopped and then
		// advanced 0.8.
		Man man = menController.getFactory().createMan("new_man");
		ManBody manBody = man.getManBody();
		man.profileProjection = true;
		man.randomise();
		StreetLocation manStreetLoc = new StreetLocation();
		road = (Street)streetLife.roads.get(1);
		manStreetLoc.road = road;
		manStreetLoc.x = 1*380*getVectorScale();
		manStreetLoc.z = road.z2 - 0f*getVectorScale();
		manStreetLoc.direction = 2;
		man.selectStreetLocation(manStreetLoc);
		Animation anim = manBody.getCurrentArmature().getAnimation();
		anim.gotoAndStop("default");
		anim.advanceTime(0.8f);
		
		Dog dog = (Dog)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "dog");
		DogBody dogBody = dog.getDogBody();
		dogBody.color = 0;
		dog.randomise();
		dogBody.selectArmature("Profile");
		dog.vectorScale = 0.35f*getVectorScale();
		float x = man.getX();
		// The dog is placed 20 units to one side of the man, chosen by the sign of his direction,
		// and shares his depth, direction and speed.
		dog.setX(x + 20*RsDirection.getSign(man.getDirection()));
		dog.setZ(man.getZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		streetLife.addActor(dog);
		
		Motorbike motorbike = new Harley(streetLife);
		motorbike.randomise();
		Man driver = (Man)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "new_man");
		// The driver is a non-interactive seated figure with no projector, set to the motorbike's
		// depth, with the right limbs hidden before being handed to the bike.
		driver.setInteractive(false);
		driver.canBeBig = false;
		driver.setProjector(null);
		driver.setZ(motorbike.getZ());
		driver.role = NewMan.BIKER;
		driver.randomise();
		Armature mc = driver.getBody().selectArmature("Sit");
		mc.getAnimation().gotoAndStop("harley_driver");
		mc.findBone("ShoulderRight").setVisible(false);
		mc.findBone("ForearmRight").setVisible(false);
		mc.findBone("ThighRight").setVisible(false);
		mc.findBone("LegRight").setVisible(false);
		motorbike.selectDriver(driver);
		CarStreet buStM = (CarStreet)streetLife.streets.get(0);
		
		StreetLocation manLoc = new StreetLocation();
		manLoc.lane = buStM.lanes[1];
		manLoc.x = 1*680*getVectorScale();
		motorbike.setStreetLocation(manLoc);
		
		man = (Man)ClassicCreatureFactory.create(streetLife.getCreatureContext(), "new_man");
		man.vectorScale = 0.35f*getVectorScale();
		man.canBeBig = false;
		man.randomise();
		man.setDirection(1);
		// The cyclist is built from the BikeSymbol sprite and placed by hand on road 4 at x 590;
		// manStLoc only collects the coordinates copied into the man.
		DisplayObjectContainer bikeSymbol = (DisplayObjectContainer)streetLife.getActorsSpriteTree().buildDobForKey("BikeSymbol");
		Bike bike = new Bike(streetLife.getActorsSpriteTree(), this, man, bikeSymbol);
		bike.build();
		
		StreetLocation manStLoc = new StreetLocation();
		
		Street bollSt = (Street)streetLife.roads.get(4);
		manStLoc.road = bollSt;
		manStLoc.x = 1*590*getVectorScale();
		manStLoc.z = bollSt.z2 - 0f*getVectorScale();
		streetLife.addActor(man);
		man.setZ(manStLoc.z);
		man.setX(manStLoc.x);

		// Two men are seated in a chair pair taken from the cafe.
		CafeChairLocation[] loc = streetLife.getCafe().getChairPair();
		menController.spawnManInChair(loc[0]);
		menController.spawnManInChair(loc[1]);
	}

	@Override
	public void setupVideoCapture(String options) {
		// Same clearing as for screenshots, plus particle cleanup; here every vehicle is started
		// so the scene moves.
		streetLife.clear();
		MenController menController = streetLife.getMenController();
		menController.saturate(10);
		streetLife.getParticleManager().clean();
		
		CarStreet buSt = (CarStreet)streetLife.streets.get(0);
		StreetLocation carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[1];
		// A negative x starts the bus left of x zero at any scale.
		carLoc.x = -100*getVectorScale();
		Car bus = new SchoolBus(streetLife);
		bus.setStreetLocation(carLoc);
		bus.start();
		
		carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[1];
		carLoc.x = 890*getVectorScale();
		Taxi taxi = new Taxi(streetLife);
		taxi.taxi = false;
		taxi.setColor(0xd1789b);
		taxi.setStreetLocation(carLoc);
		taxi.start();
		
		carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[0];
		carLoc.x = 750*getVectorScale();
		Car puu = new Pobeda(streetLife);
		puu.setColor(0x577ba3);
		puu.setStreetLocation(carLoc);
		puu.start();
		
		carLoc = new StreetLocation();
		carLoc.lane = buSt.lanes[0];
		carLoc.x = 1490*getVectorScale();
		Car patrol = new FordCrown(streetLife);
		((FordCrown)patrol).police = true;
		((FordCrown)patrol).setBeaconOn(true);
		patrol.setStreetLocation(carLoc);
		patrol.setTicker(getStageModel().ticker);
		// Preferred speed is 0.2 times the vector scale, e.g. 0.4 at vector scale 2.
		patrol.setPreferredSpeed(streetLife.getLandscape().getVectorScale()*200/1000);
		patrol.start();
		
		buSt = (CarStreet)streetLife.streets.get(3);
		StreetLocation carStLoc = new StreetLocation();
		carStLoc.lane = buSt.lanes[0];
		carStLoc.x = 800*getVectorScale();
		Car car = new Mustang(streetLife);
		car.setColor(0x65a357);
		car.setPreferredSpeed(streetLife.getLandscape().getVectorScale()*200/1000);
		car.setStreetLocation(carStLoc);
		car.start();
		
		buSt = (CarStreet)streetLife.streets.get(3);
		carStLoc = new StreetLocation();
		carStLoc.lane = buSt.lanes[1];
		carStLoc.x = 100*getVectorScale();
		car = new Mustang(streetLife);
		car.setColor(0x786852);
		car.setPreferredSpeed(streetLife.getLandscape().getVectorScale()*200/1000);
		car.setStreetLocation(carStLoc);
		car.start();
		
		MotorbikesController motCont = streetLife.getMotorbikesController();
		// The controller randomises a Harley, which gets 0.35 times the vector scale, faster than
		// the cars.
		Motorbike motor = (Motorbike)motCont.randomise(MotorbikesController.HARLEY);
		buSt = (CarStreet)streetLife.streets.get(0);
		carStLoc = new StreetLocation();
		carStLoc.lane = buSt.lanes[1];
		carStLoc.x = 80*getVectorScale();
		motor.setPreferredSpeed(streetLife.getLandscape().getVectorScale()*350/1000);
		motor.setStreetLocation(carStLoc);
		motor.start();
		
		// Two each of bikes, dog walkers and cats are spawned through their controllers.
		streetLife.getBikesController().spawn(false);
		streetLife.getBikesController().spawn(false);
		streetLife.getDogWalkersController().spawn(false);
		streetLife.getDogWalkersController().spawn(false);
		streetLife.getCatController().spawn(false);
		streetLife.getCatController().spawn(false);
		CafeChairLocation[] loc = streetLife.getCafe().getChairPair();
		menController.spawnManInChair(loc[0]);
		menController.spawnManInChair(loc[1]);
	}
}
