/*
 * Sets up the street layer of the Americana landscape: its roads and intersections, the people,
 * animals and cars that move on them, and the places they visit. The preload step queues sprite
 * and skeleton loading tasks into the caller's composite task. doStart then takes their results,
 * builds the projector and the street map, and adds doorway and cafe locations. The cars
 * controller is created with AmericanaCarFactory. doAfterAttach sets the motorbike mix.
 */
package yo.lib.landscape.americana.street;

import java.util.Arrays;
import java.util.List;

import rs.lib.D;
import rs.lib.dragonBones.ArmatureFactoryCollectionLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SimpleSpriteTreeLoadTask;

import yo.lib.landscape.americana.AmericanaLandscape;
import yo.lib.landscape.americana.AmericanaProjector;
import yo.lib.stage.YoStage;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.cafe.CafeTable;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.CarsController;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.MotorbikesController;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class AmericanaStreetLife extends StreetLife {

	/**
	 * Seven roads, each built from raw coordinates: two CarStreets with two lanes each, three
	 * plain Streets, and two Avenues at x 403 and x 790.
	 */
	private Road ROADS[] = new Road[] {
			new CarStreet(0, 1200, 831, 810,
					new StreetLane[]{new StreetLane(1, 831, 831), new StreetLane(2, 800, 800)}),
			new Street(0, 1200, 852, 860),
			new Street(0, 1200, 975),
			new CarStreet(0, 1200, 1000, 1070,
					new StreetLane[]{new StreetLane(1, 1050, 1050), new StreetLane(2, 1000, 1000)}),
			new Street(0, 1200, 1085, 1095),
			new Avenue(403, 403, 25, 30, 1095, 860),
			new Avenue(790, 790, 25, 30, 1095, 860)
	};
	
	/**
	 * The list holds one entry for each of the five streets at each of the two avenues.
	 */
	private final Intersection[] INTERSECTIONS = new Intersection[] { 
			new Intersection(0, 0),
			new Intersection(1, 0),
			new Intersection(2, 0),
			new Intersection(3, 0),
			new Intersection(4, 0),
			new Intersection(0, 1),
			new Intersection(1, 1),
			new Intersection(2, 1),
			new Intersection(3, 1),
			new Intersection(4, 1)	
			};	

	public AmericanaStreetLife(String landscapeId) {
		super(landscapeId);
	}

	@Override
	protected void doContributePreloadTask(final CompositeTask task, YoStage stage) {
			
		String imageDir = getLandscape().getTextureDir() + "/actors";
		// The loaded sprite tree is kept in a field until doStart takes it over.
		myActorsSpriteTreeLoadTask = new SimpleSpriteTreeLoadTask(stage.getRenderer(), imageDir, true);
		task.add(myActorsSpriteTreeLoadTask);

		String clipDir = getLandscape().getStageModel().clipDir;
		String stageDir = clipDir + "/stage/man";
		myArmatureFactoryCollectionLoadTask = new ArmatureFactoryCollectionLoadTask(stageDir);
		// People and the dog use a scale of 1.0666667 * 0.35, about 0.373. The cat below uses 0.5
		// * 1.0666667, about 0.533.
		myArmatureFactoryCollectionLoadTask.addSkeletons(new String[] {
				"new_man",
				"woman",
				"boy",
				"girl"
		}, 1.0666667f * 0.35f);
		
		
		String animalsDir = getLandscape().getStageModel().clipDir + "/stage/animals";
		myArmatureFactoryCollectionLoadTask.addSkeletons(new String[] {
				animalsDir + "/cat"
		}, 0.5f * 1.0666667f);

		
		myArmatureFactoryCollectionLoadTask.addSkeletons(new String[] {
				animalsDir + "/dog"
		}, 1.0666667f * 0.35f);
		
		task.add(myArmatureFactoryCollectionLoadTask);	
		
		myArmatureFactoryCollectionLoadTask.onFinishCallback = new Task.OnFinishListener() {

			@Override
			public void onFinish(TaskEvent event) {
				// If the load ends without being cancelled but has no result, a stack trace is
				// logged and the task is left in the composite. In every other case it is removed
				// from the composite.
				if (!event.getTask().isCancelled() && myArmatureFactoryCollectionLoadTask.result == null) {
					D.severeStackTrace();
					return;
				}

				task.removeChild(myArmatureFactoryCollectionLoadTask);
			}
			
		};
				
	}

	@Override
	protected void doStart() {
		super.doStart();
		float scale = getVectorScale();
		
		// This relies on the preload tasks having finished, since it reads their results. Both
		// task fields are then nulled so that doDispose does not dispose them again.
		myActorsSpriteTree = myActorsSpriteTreeLoadTask.getSpriteTree();
		myActorsSpriteTree.getBaseTexture().filtering = 2;
		myActorsSpriteTreeLoadTask = null;
		
		setArmatureFactoryCollection(myArmatureFactoryCollectionLoadTask.result);
		myArmatureFactoryCollectionLoadTask = null;

		AmericanaProjector p = new AmericanaProjector(getLandscape());
		// Every coordinate is given in unscaled units and multiplied by the vector scale. With a
		// scale of 2, for example, 1051 becomes 2102.
		p.initFromYZLine(1051 * scale, 1097 * scale, 1200 * scale, 775 * scale);
		p.setIdentityScaleZ(760 * scale);
		p.setXProjectionEnabled(false);
		this.projector = p;

		// addStreetLocations runs after this call, because it reads the streets list that initMap
		// fills.
		initMap(ROADS, INTERSECTIONS);
		
		// Identity volume Z is taken from the far edge of the second street.
		identityVolumeZ = streets.get(1).z2;

		addStreetLocations();
	}
	
	@Override
	protected void doDispose() {
		// The load task is still held here only if doStart never took its result.
		if(myArmatureFactoryCollectionLoadTask != null) {
			myArmatureFactoryCollectionLoadTask.dispose();
			myArmatureFactoryCollectionLoadTask = null;
		}
		if(projector != null) {
			projector.dispose();
			projector = null;
		}
		super.doDispose();
	}
	
	private void addStreetLocations() {
		Street s2 = streets.get(1);
		AmericanaLandscape PL = (AmericanaLandscape)getLandscape();
		// The casts at indices 0 and 3 depend on the streets list keeping the order of ROADS,
		// where those positions are the CarStreets.
		CarStreet s1 = (CarStreet)streets.get(0);
		List<StreetLocation> list = Arrays.asList(
				new DoorwayLocation(PL.houseLine1.area1.house.door, "house1", s2, s1),
				new DoorwayLocation(PL.houseLine1.area2.house.door, "house2", s2, s1),
				new DoorwayLocation(PL.houseLine1.shopArea.house.door, "shop", s2, s1),
				new DoorwayLocation(PL.houseLine1.cafeArea.house.door, "cafe", s2, s1),
				new DoorwayLocation(PL.houseLine1.area3.house.door, "house3", s2, s1),
				new DoorwayLocation(PL.houseLine1.area4.house.door, "house4", s2, s1)
				);
		// The doorways become the points of interest of the car street's first lane and are also
		// registered as locations.
		s1.lanes[0].pois = list;
		addLocations(list);
		addCafe();
		
		// The second group pairs the town-hall side doorways with the fifth street and the second
		// car street.
		s2 = streets.get(4);
		s1 = (CarStreet)streets.get(3);
		list = Arrays.asList(
				new DoorwayLocation(PL.houseLine2.church.door, "church", s2, s1),
				new DoorwayLocation(PL.houseLine2.townHall.door1, "townHall.door1", s2, s1),
				new DoorwayLocation(PL.houseLine2.townHall.door2, "townHall.door2", s2, s1),
				new DoorwayLocation(PL.houseLine2.house2.door, "house2", s2, s1)
				);
		s1.lanes[0].pois = list;
		addLocations(list);
		
	}
	
	private void addCafe() {
		
		float scale = getVectorScale();
		Street s2 = streets.get(1);
		AmericanaLandscape PL = (AmericanaLandscape)getLandscape();
		// The cafe is registered with this street life before any tables or chairs are added.
		Cafe cafe = new Cafe(this);
		setCafe(cafe);
		CafeTable table;
		CafeChairLocation location;
		
		table = new CafeTable("cafeTable1");
		cafe.addTable(table);
		
		// Chairs sit in pairs around two tables, with all x and z values scaled. Each chair gets
		// links to both the cafe and its table before it is added to the cafe.
		location = new CafeChairLocation("cafeChair1", s2, 626 * scale, 890 * scale, 620 * scale, 1117 * scale, 2);
		location.cafe = cafe;
		location.table = table;
		cafe.addChair(location);		
		
		location = new CafeChairLocation("cafeChair2", s2, 654 * scale, 890 * scale, 660 * scale, 1117 * scale, 1);
		location.cafe = cafe;
		location.table = table;
		cafe.addChair(location);		

		table = new CafeTable("cafeTable2");
		cafe.addTable(table);
		
		location = new CafeChairLocation("cafeChair3", s2, 724 * scale, 890 * scale, 715 * scale, 1117 * scale, 2);
		location.cafe = cafe;
		location.table = table;
		cafe.addChair(location);		
		
		location = new CafeChairLocation("cafeChair4", s2, 753 * scale, 890 * scale, 760 * scale, 1117 * scale, 1);
		location.cafe = cafe;
		location.table = table;
		cafe.addChair(location);		
	}

	@Override
	protected void doAfterAttach() {
		super.doAfterAttach();
		// The Vespa and Harley entries of the controller's probability array are each set to 0.5
		// after the base attach has run.
		float[] p = this.getMotorbikesController().probabilities;
		p[MotorbikesController.VESPA] = 0.5f;
		p[MotorbikesController.HARLEY] = 0.5f;
	}

	@Override
	protected CarsController doCreateCarsController() {
		CarsController c = new CarsController(this);
		// This controller spawns cars through the Americana factory and its weighted list.
		c.setFactory(new AmericanaCarFactory(this));
		return c;
	}
}
