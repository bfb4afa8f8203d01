package yo.lib.town.street;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Projector2d;
import rs.lib.dragonBones.ArmatureFactoryCollection;
import rs.lib.dragonBones.ArmatureFactoryCollectionLoadTask;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.ParticleManager;
import yo.lib.town.Vehicle;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.car.CarStreet;
import yo.lib.town.creature.CreatureContext;

/**
 * The life of a street: its map (roads: streets and the avenues across them), the places along it
 * (doorways, the cafe), the actors on it and the controllers that bring them: cars, men, motorbikes,
 * cyclists, dog walkers and cats, at rates that follow the time of day. Actors live in the part's
 * display object, sorted by depth through the projector. Subclasses load the actors' art, set the
 * projector and the map in doStart, and make the cars controller.
 */
public abstract class StreetLife extends LandscapePart {
	public Projector2d projector;
	public ArrayList<Road> roads = new ArrayList<Road>();
	public ArrayList<Street> streets = new ArrayList<Street>();
	public ArrayList<Avenue> avenues = new ArrayList<Avenue>();
	/**
	 * Indices in roads of the streets that vehicles drive.
	 */
	public ArrayList<Integer> carStreetIndices = new ArrayList<Integer>();
	/**
	 * 1 where traffic keeps to the left, which turns the lane directions round.
	 */
	public int countryTrafficSide = 0;
	/**
	 * The depth at which actors' sounds play at their own volume; NaN for the same volume at any
	 * depth.
	 */
	public float identityVolumeZ = Float.NaN;

	protected SimpleSpriteTreeLoadTask myActorsSpriteTreeLoadTask;
	protected SpriteTree myActorsSpriteTree;
	protected ArmatureFactoryCollectionLoadTask myArmatureFactoryCollectionLoadTask;

	private ArmatureFactoryCollection myArmatureFactoryCollection;
	private CreatureContext myCreatureContext;
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	private ArrayList<StreetLocation> myLocations = new ArrayList<StreetLocation>();
	private Cafe myCafe;
	private ParticleManager myParticleManager;

	private CarsController myCarsController;
	private MenController myMenController;
	private MotorbikesController myMotorbikesController;
	private BikesController myBikesController;
	private DogWalkersController myDogWalkersController;
	private CatController myCatController;
	private ArrayList<StreetController> myControllers = new ArrayList<StreetController>();

	public StreetLife(String path) {
		super(path);
	}

	protected abstract CarsController doCreateCarsController();

	@Override
	protected void doStart() {
		myParticleManager = new ParticleManager(getLandscape());
	}

	@Override
	protected void doAfterAttach() {
		if (myControllers.size() == 0) {
			myCarsController = doCreateCarsController();
			myMenController = new MenController(this);
			myMotorbikesController = new MotorbikesController(this);
			myBikesController = new BikesController(this);
			myDogWalkersController = new DogWalkersController(this);
			myCatController = new CatController(this);
			myControllers.add(myCarsController);
			myControllers.add(myMenController);
			myControllers.add(myMotorbikesController);
			myControllers.add(myBikesController);
			myControllers.add(myDogWalkersController);
			myControllers.add(myCatController);
		}
		int n = myControllers.size();
		for (int i = 0; i < n; i++) {
			StreetController c = myControllers.get(i);
			c.setPlay(isPlay());
			c.attach();
		}
	}

	@Override
	protected void doDetach() {
		int n = myControllers.size();
		for (int i = 0; i < n; i++) {
			myControllers.get(i).detach();
		}
		clear();
	}

	@Override
	protected void doPlay(boolean value) {
		int n = myControllers.size();
		for (int i = 0; i < n; i++) {
			myControllers.get(i).setPlay(value);
		}
		n = myActors.size();
		for (int i = 0; i < n; i++) {
			myActors.get(i).setPlay(value);
		}
	}

	@Override
	protected void doDispose() {
		int n = myControllers.size();
		for (int i = 0; i < n; i++) {
			myControllers.get(i).dispose();
		}
		myControllers.clear();
		clear();
		if (myParticleManager != null) {
			myParticleManager.dispose();
			myParticleManager = null;
		}
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}
	}

	/**
	 * Takes the map: the roads in order (each scaled to the landscape's vector scale), and the
	 * crossings of streets (index in streets) and avenues (index in avenues).
	 */
	protected void initMap(Road[] roads, Intersection[] intersections) {
		float scale = getVectorScale();
		for (int i = 0; i < roads.length; i++) {
			Road road = roads[i];
			road.applyVectorScale(scale);
			this.roads.add(road);
			if (road instanceof Street) streets.add((Street) road);
			if (road instanceof Avenue) avenues.add((Avenue) road);
			if (road instanceof CarStreet) carStreetIndices.add(i);
		}
		for (int i = 0; i < intersections.length; i++) {
			Street street = streets.get(intersections[i].street);
			Avenue avenue = avenues.get(intersections[i].avenue);
			if (street.avenues.indexOf(avenue) == -1) street.avenues.add(avenue);
			if (avenue.streets.indexOf(street) == -1) avenue.streets.add(street);
		}
	}

	public void addLocations(List<StreetLocation> list) {
		myLocations.addAll(list);
	}

	public ArrayList<StreetLocation> getLocations() {
		return myLocations;
	}

	public void setCafe(Cafe value) {
		myCafe = value;
	}

	public Cafe getCafe() {
		return myCafe;
	}

	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

	public void setArmatureFactoryCollection(ArmatureFactoryCollection value) {
		myArmatureFactoryCollection = value;
		myCreatureContext = new CreatureContext(this, value);
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	public ParticleManager getParticleManager() {
		return myParticleManager;
	}

	/**
	 * Puts the actor on the street (into the part's display object, by its depth), playing as the
	 * street plays.
	 */
	public void addActor(LandscapeActor actor) {
		if (myActors.indexOf(actor) == -1) myActors.add(actor);
		actor.setPlay(isPlay());
		getContentDob().addChild(actor);
		actor.setZOrderUpdateEnabled(true);
		actor.updateZOrder();
	}

	/**
	 * Takes the actor off the street (and a vehicle off its street's traffic).
	 */
	public void removeActor(LandscapeActor actor) {
		myActors.remove(actor);
		if (actor instanceof Vehicle) {
			StreetLane lane = ((Vehicle) actor).getLane();
			if (lane != null) lane.street.remove((Vehicle) actor);
		}
		if (actor.parent != null) actor.parent.removeChild(actor);
	}

	/**
	 * Disposes of all actors on the street.
	 */
	public void clear() {
		ArrayList<LandscapeActor> actors = new ArrayList<LandscapeActor>(myActors);
		int n = actors.size();
		for (int i = 0; i < n; i++) {
			LandscapeActor actor = actors.get(i);
			removeActor(actor);
			actor.dispose();
		}
	}

	/**
	 * The number of actors on the street of the given class (and its subclasses).
	 */
	public int countActors(Class<?> c) {
		int count = 0;
		int n = myActors.size();
		for (int i = 0; i < n; i++) {
			if (c.isInstance(myActors.get(i))) count++;
		}
		return count;
	}

	public CarsController getCarsController() {
		return myCarsController;
	}

	public MenController getMenController() {
		return myMenController;
	}

	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}

	public BikesController getBikesController() {
		return myBikesController;
	}

	public DogWalkersController getDogWalkersController() {
		return myDogWalkersController;
	}

	public CatController getCatController() {
		return myCatController;
	}
}
