/*
 * Loads built-in landscapes by class name into a StageFixture stage and checks their behaviour
 * through the display tree. Each test builds the stage with stage(), which registers an info for
 * every NativeLandscapes item. It then sets the moment and weather with showMoment, loads a
 * landscape with load(), and lets play run through StartRun.idle. Reads and changes of the scene
 * go through f.onGlThread, and the helpers collect their findings into maps, lists or one-element
 * arrays filled inside those runnables. The tap test also counts sound playbacks through the
 * AlarmScreenTest sound-pool shadow to tell which sound a tap started.
 */
package yo.lib.landscape;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rs.lib.actor.Actor2d;
import rs.lib.display.DisplayUtil;
import rs.lib.font.FontStyle;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import yo.app.alarm.AlarmScreenTest;
import yo.lib.landscape.airport.AirportLandscape;
import yo.lib.landscape.americana.AmericanaLandscape;
import yo.lib.stage.StageFixture;
import yo.lib.stage.landscape.LandscapeClassLoadTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.town.car.Car;
import yo.lib.town.house.Door;
import yo.lib.town.man.Man;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The built-in landscapes load by id and live: Americana's street traffic, its windows at night, its holiday
 * extras and its cars and doors under a tap, and the Airport's planes taking off into the wind and its birds flying
 * over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeLandscapesTest {
    /**
     * Weather JSON with a wind of speed 5 from 90 degrees, which the tests treat as wind from the
     * east; WIND_WEST differs only in its 270 degrees.
     */
    private static final String WIND_EAST = "{\"wind\":{\"speed\":{\"value\":\"5\"},\"direction\":{\"value\":\"90\"}}}";
    private static final String WIND_WEST = "{\"wind\":{\"speed\":{\"value\":\"5\"},\"direction\":{\"value\":\"270\"}}}";

    @Test
    public void americanaStreetLivesWindowsLightAtNightAndHolidaysShow() throws Exception {
        final StageFixture f = stage();
        f.showMoment("2026-07-15T11:00:00", WIND_EAST);
        final AmericanaLandscape americana = (AmericanaLandscape) load(f, "americana");

        // streetLife counts actors by class; both cars and people must be present before their
        // movement can be compared.
        assertTrue("cars drive", americana.streetLife.countActors(Car.class) > 0);
        assertTrue("people walk", americana.streetLife.countActors(Man.class) > 0);
        Map<DisplayObject, Float> before = actorXs(f, americana);
        // Two idles of play run between the snapshots; an actor counts as moved if its x changed.
        StartRun.idle(2);
        Map<DisplayObject, Float> after = actorXs(f, americana);
        assertTrue("a car moves", moved(before, after, Car.class));
        assertTrue("a man moves", moved(before, after, Man.class));

        String sheet = "land/landSeasonBook/landSeasonBook_summer/ozerki/ozerki_lights/windowSheet";
        // The window sheet's children are the windows, and at the noon moment none of them is
        // visible.
        assertEquals("no windows lit at noon", 0, visibleChildren(f, americana, sheet));
        f.showMoment("2026-07-15T21:30:00", WIND_EAST);
        // One idle lets the landscape react to the switch to an evening moment.
        StartRun.idle(1);
        assertTrue("windows lit at 22:30", visibleChildren(f, americana, sheet) > 0);

        // the tree part is there all year, its tree (of the same name) only at New Year
        int treeParts = named(f, americana, "newyearTree");
        // At the summer moment, no garlands or pumpkins are visible.
        assertEquals(0, named(f, americana, "garland") + named(f, americana, "pumpkin"));
        f.showMoment("2026-12-28T12:00:00", WIND_EAST);
        StartRun.idle(2);
        // Late December adds exactly one visible newyearTree object to the baseline count, and at
        // least one garland.
        assertEquals("New Year tree on 28 Dec", treeParts + 1, named(f, americana, "newyearTree"));
        assertTrue("garlands on 28 Dec", named(f, americana, "garland") > 0);
        f.showMoment("2026-10-31T12:00:00", WIND_EAST);
        StartRun.idle(2);
        // At the end of October the count falls back to the baseline, the garlands hide and
        // exactly two pumpkins show.
        assertEquals("no tree on 31 Oct", treeParts, named(f, americana, "newyearTree"));
        assertEquals("no garlands on 31 Oct", 0, named(f, americana, "garland"));
        assertEquals("pumpkins on 31 Oct", 2, named(f, americana, "pumpkin"));
    }

    /**
     * The stage taps through its own touch input, as the app's GL view hands it the device's touches.
     */
    @Test
    @Config(shadows = AlarmScreenTest.ShadowAssetSoundPool.class)
    public void americanaCarHonksAndDoorOpensOnTap() throws Exception {
        // stage(true) builds the fixture with sound, so taps can be checked by the sounds they
        // start.
        StageFixture f = stage(true);
        f.showMoment("2026-07-15T11:00:00", WIND_EAST);
        AmericanaLandscape americana = (AmericanaLandscape) load(f, "americana");

        // the first car that no man or house in front of it hides from the finger
        String honk = null;
        // Each Car among the street actors is tapped in turn, comparing sound counts before and
        // after; the first tap that raises a sound with one of the listed prefixes ends the
        // search.
        for (DisplayObject car : actorXs(f, americana).keySet()) {
            if (!(car instanceof Car)) continue;
            Map<String, Integer> before = sounds();
            tap(f, car);
            honk = newSound(before, "honk-|sport_revv-|taxi_driver-|bus_|tarantella-|entertainer-|moo-|hippi-");
            if (honk != null) break;
        }
        assertTrue("a tapped car honks", honk != null);

        // The door of the first house in the first house line is used; its leaf is the child named
        // door of the door's current clip.
        Door door = americana.houseLine1.area1.house.door;
        DisplayObject leaf = door.getCurrentMc().getChildByName("door");
        Map<String, Integer> before = sounds();
        tap(f, leaf);
        assertTrue("the door opens", door.isOpened());
        // Among names starting with door_, the asset that played is door_open-02.ogg.
        assertEquals("door_open-02.ogg", newSound(before, "door_"));
        // The swing is animated, so up to ten idles are allowed until the leaf's x scale turns
        // negative, the sign that it is mirrored.
        for (int i = 0; i < 10 && leaf.getScaleX() >= 0; i++) StartRun.idle(1);
        assertTrue("its leaf swings past 90 degrees", leaf.getScaleX() < 0);
        before = sounds();
        // The second tap goes to the door's whole clip, not the leaf, and closes it with
        // door_close-02.ogg.
        tap(f, door.getCurrentMc());
        assertTrue("a second tap closes it", !door.isOpened());
        assertEquals("door_close-02.ogg", newSound(before, "door_"));
    }

    @Test
    public void airportPlanesTakeOffIntoTheWind() throws Exception {
        StageFixture f = stage();
        f.showMoment("2026-07-15T11:00:00", WIND_EAST);
        AirportLandscape airport = (AirportLandscape) load(f, "airport");
        // With wind from the east, the new plane's x speed is positive, so planeDirection gives 1.
        assertEquals("wind from the east: planes take off into it, to the right", 1, planeDirection(f, airport));
        // Only the weather changes on the same loaded landscape before a second take-off is
        // spawned.
        f.showMoment("2026-07-15T11:00:00", WIND_WEST);
        assertEquals("wind from the west: planes take off to the left", -1, planeDirection(f, airport));
    }

    @Test
    public void airportBirdsFlyOverTheLand() throws Exception {
        StageFixture f = stage();
        f.showMoment("2026-07-15T11:00:00", WIND_EAST);
        final AirportLandscape airport = (AirportLandscape) load(f, "airport");
        final DisplayObjectContainer birds = (DisplayObjectContainer) DisplayUtil.findDisplayObject(airport,
            "land/landSeasonBook/landSeasonBook_summer/birds");
        // the first flock sets off after 10 s of play (the ticker's real time) from beyond a side of the land
        final boolean[] over = new boolean[1];
        // Up to 30 seconds of wall time are allowed, because the flock waits on real time rather
        // than on the number of idles.
        long end = System.currentTimeMillis() + 30000;
        while (!over[0] && System.currentTimeMillis() < end) {
            StartRun.idle(1);
            f.onGlThread(new Runnable() {
                @Override
                public void run() {
                    for (DisplayObject bird : birds.children) {
                        // A bird counts as over the land when its x lies strictly between 0 and
                        // the land's width.
                        if (bird.getX() > 0 && bird.getX() < airport.getLand().getWidth()) over[0] = true;
                    }
                }
            });
        }
        assertTrue("birds over the land", over[0]);
    }

    private static StageFixture stage() throws Exception {
        return stage(false);
    }

    private static StageFixture stage(boolean sound) throws Exception {
        StageFixture f = new StageFixture(sound);
        f.stage.mediumFontStyle = new FontStyle(20);
        for (NativeLandscapes.Item item : NativeLandscapes.ALL) {
            // Each built-in item gets an info under the landscape prefix; items for which
            // createInfo returns null are skipped, so only the others can be loaded by id.
            LandscapeInfo info = NativeLandscapes.createInfo("landscape", item);
            if (info != null) LandscapeInfoCollection.geti().put(info);
        }
        return f;
    }

    private static yo.lib.stage.landscape.Landscape load(final StageFixture f, String name) throws Exception {
        // The landscape class is found by appending the given short name, such as americana or
        // airport, to a fixed package prefix.
        final LandscapeClassLoadTask task = new LandscapeClassLoadTask(f.stage, "com.yowindow." + name);
        // The task is started on the GL thread, and two idles then let it finish before its
        // outcome is read.
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                task.start();
            }
        });
        StartRun.idle(2);
        // The message carries the task's error, so a failed load says why.
        assertTrue(name + " loaded: " + task.getError(), task.isSuccess());
        // Selecting the landscape and starting its play also run on the GL thread; one more idle
        // lets play begin.
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                f.stage.selectLandscape(task.landscape);
                task.landscape.setPlay(true);
            }
        });
        StartRun.idle(1);
        return task.landscape;
    }

    /**
     * Spawns a take-off (the part's "q") and gives the sign of the new plane's x speed under take_off.
     */
    private static int planeDirection(StageFixture f, final AirportLandscape airport) throws Exception {
        // The list is filled inside the runnable, and exactly one new plane is expected.
        final ArrayList<Float> speeds = new ArrayList<Float>();
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                DisplayObjectContainer takeOff = (DisplayObjectContainer) DisplayUtil.findDisplayObject(airport,
                    "land/landSeasonBook/landSeasonBook_summer/runaway_mc/planes_mc/take_off");
                // Children are copied before the event, so the plane it adds is the one child
                // absent from the copy.
                ArrayList<DisplayObject> before = new ArrayList<DisplayObject>(takeOff.children);
                airport.specialEvent("q");
                for (DisplayObject child : takeOff.children) {
                    // Only Actor2d children contribute, because xSpeed is read from them.
                    if (child instanceof Actor2d && !before.contains(child)) speeds.add(((Actor2d) child).xSpeed);
                }
            }
        });
        assertEquals("a plane takes off", 1, speeds.size());
        // signum maps any positive speed to 1 and any negative one to -1; a speed of 0 would give
        // 0 and fail both checks.
        return (int) Math.signum(speeds.get(0));
    }

    /**
     * A finger down and up on the middle of the first visible sprite of the object, then a second of play.
     */
    private static void tap(final StageFixture f, final DisplayObject dob) throws Exception {
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                Sprite sprite = firstSprite(dob);
                // Halving the frame's width and height gives the sprite's local centre, which is
                // then converted to stage coordinates for the touch.
                Rectangle frame = sprite.getTexture().getFrame();
                Point p = DisplayUtil.localToGlobal(sprite, new Point(frame.width / 2, frame.height / 2));
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    long now = SystemClock.uptimeMillis();
                    // Down and up carry the same point and time and no meta state, which makes a
                    // tap with no movement in between.
                    MotionEvent e = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
                    // Events go straight into the stage's touch handler with the current uptime.
                    f.view.renderer.stage.onTouchEvent(e, now);
                    e.recycle();
                }
            }
        });
        StartRun.idle(1);
    }

    private static Sprite firstSprite(DisplayObject dob) {
        // The search is depth-first, so the first visible Sprite in child order wins. An invisible
        // container hides its whole subtree, and null comes back when nothing visible is a Sprite.
        if (dob instanceof Sprite && dob.isVisible()) return (Sprite) dob;
        if (!(dob instanceof DisplayObjectContainer) || !dob.isVisible()) return null;
        for (DisplayObject child : ((DisplayObjectContainer) dob).children) {
            Sprite sprite = firstSprite(child);
            if (sprite != null) return sprite;
        }
        return null;
    }

    /**
     * How many times each sound asset has played.
     */
    private static Map<String, Integer> sounds() throws Exception {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Counts cover every asset under sound/yolib, so the maps taken before and after a tap
        // have the same keys.
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("sound/yolib")) {
            counts.put(name, AlarmScreenTest.ShadowAssetSoundPool.playbacks("sound/yolib/" + name).size());
        }
        return counts;
    }

    /**
     * The sound, of a name that starts as the pattern says, that has played since before; null for none.
     */
    private static String newSound(Map<String, Integer> before, String pattern) throws Exception {
        for (Map.Entry<String, Integer> e : sounds().entrySet()) {
            // The pattern is an alternation of prefixes wrapped as (p).*, so door_ matches
            // door_open-02.ogg. The first asset whose count grew is returned, in the map's
            // iteration order when several grew.
            if (e.getKey().matches("(" + pattern + ").*") && e.getValue() > before.get(e.getKey())) return e.getKey();
        }
        return null;
    }

    private static Map<DisplayObject, Float> actorXs(StageFixture f, final AmericanaLandscape americana)
        throws Exception {
        final Map<DisplayObject, Float> xs = new HashMap<DisplayObject, Float>();
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                for (DisplayObject child : americana.streetLife.getContentDob().children) {
                    // Only Actor2d children of the street's content are recorded, keyed by the
                    // object itself so that two snapshots can be matched.
                    if (child instanceof Actor2d) xs.put(child, child.getX());
                }
            }
        });
        return xs;
    }

    private static boolean moved(Map<DisplayObject, Float> before, Map<DisplayObject, Float> after, Class<?> c) {
        for (Map.Entry<DisplayObject, Float> e : after.entrySet()) {
            // An actor missing from the earlier snapshot gives null and is skipped, so only actors
            // present in both snapshots are compared.
            Float x = before.get(e.getKey());
            if (c.isInstance(e.getKey()) && x != null && !x.equals(e.getValue())) return true;
        }
        return false;
    }

    private static int visibleChildren(StageFixture f, final AmericanaLandscape americana, final String path)
        throws Exception {
        final int[] count = new int[1];
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                DisplayObjectContainer sheet = (DisplayObjectContainer) DisplayUtil.findDisplayObject(americana, path);
                // Only the sheet's direct children are counted, not their descendants.
                for (DisplayObject window : sheet.children) {
                    if (window.isVisible()) count[0]++;
                }
            }
        });
        return count[0];
    }

    private static int named(StageFixture f, final AmericanaLandscape americana, final String name) throws Exception {
        final int[] count = new int[1];
        f.onGlThread(new Runnable() {
            @Override
            public void run() {
                count[0] = count(americana, name);
            }
        });
        return count[0];
    }

    /**
     * The number of visible display objects of the given name in the tree, the root included.
     */
    private static int count(DisplayObject dob, String name) {
        // An invisible object removes its whole subtree from the count, including named children
        // that are visible themselves.
        if (!dob.isVisible()) return 0;
        int n = name.equals(dob.name) ? 1 : 0;
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).children) n += count(child, name);
        }
        return n;
    }
}
