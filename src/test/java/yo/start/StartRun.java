/*
 * Runs one Android component of the app under Robolectric as the system would, configured by
 * start.* system properties, and prints what it ends up showing. run prepares the device, builds
 * the component by its kind and idles the main looper together with GL frames. For an activity it
 * then replays user steps: step acts on the topmost window, and follow updates a stack of
 * controllers, passing results through the static request-code map and the pending for-result
 * intent. The view-tree, scene-graph and PNG helpers report the final state; tests call the public
 * helpers too.
 */
package yo.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.opengl.GLSurfaceViewHost;
import host.opengl.ShadowGLSurfaceViewHost;
import rs.lib.DeviceProfile;
import rs.lib.display.DisplayTrace;
import rs.lib.pixi.PixiRenderer;
import yo.app.alarm.AlarmScreenTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs one component of the app as Android would, from the options that {@link Start} sets. Not a test: its name
 * matches none of Surefire's patterns. Tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AlarmScreenTest.ShadowAssetSoundPool.class)
public class StartRun {
    /**
     * Every option lives under the start. prefix in the system properties; fallback answers when
     * the option was not given.
     */
    static String option(String name, String fallback) {
        return System.getProperty("start." + name, fallback);
    }

    /** The device's last known GPS fix, as the fused location stand-in reads it. */
    public static void setDeviceLocation(double latitude, double longitude) {
        // A GPS-provider location stamped with the current wall-clock time.
        android.location.Location device = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        device.setLatitude(latitude);
        device.setLongitude(longitude);
        device.setTime(System.currentTimeMillis());
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The provider is enabled before the location is stored on the shadowed location manager.
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, device);
    }

    @Test
    public void run() throws Exception {
        // Applied before anything is built, so the component's resources and the device profile
        // resolve against these qualifiers.
        String qualifiers = option("qualifiers", null);
        if (qualifiers != null) setQualifiers(qualifiers);
        String grant = option("grant", null);
        // A comma-separated list of permission names, all granted to the application.
        if (grant != null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.split(","));
        String location = option("location", null);
        // Given as LATITUDE,LONGITUDE, e.g. 51.5,-0.13 gives latitude 51.5 and longitude -0.13; a
        // value without a comma fails with an index error.
        if (location != null) setDeviceLocation(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        // Both copies happen before the component starts; a missing option copies nothing.
        copyInto(option("files", null), RuntimeEnvironment.getApplication().getFilesDir());
        copyInto(option("storage", null), android.os.Environment.getExternalStorageDirectory());
        Intent intent = intent();
        String name = option("component", null);
        // A named class wins; otherwise the manifest's launcher activity is used, and that lookup
        // throws if there is none.
        Class<?> type = name != null ? Class.forName(name) : launcherActivity();
        // Looper time after the start, in whole seconds; 3 means 30 slices of 100 ms in idle.
        long seconds = Long.parseLong(option("seconds", "3"));
        System.out.println("start: " + type.getName() + " " + intent);
        // Kinds are tested from the most specific: DreamService and WallpaperService come before
        // Service because both are services too.
        if (Activity.class.isAssignableFrom(type)) {
            // The back stack of controllers; the last entry is the activity on top, and step and
            // follow act on it.
            List<ActivityController<? extends Activity>> stack = new ArrayList<>();
            // setup takes the activity through creation to resumed and visible before the looper
            // idles.
            stack.add(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup());
            idle(seconds);
            String steps = option("steps", null);
            // Steps are separated by semicolons; after each one, follow pushes an activity of the
            // app that was started, or pops one that finished.
            for (String step : steps == null ? new String[0] : steps.split(";")) {
                System.out.println("step: " + step);
                step(stack.get(stack.size() - 1), step);
                follow(stack);
            }
            // The report covers whichever activity is on top after all steps.
            Activity activity = stack.get(stack.size() - 1).get();
            System.out.println(viewTree(activity.getWindow().getDecorView()));
            System.out.println(sceneGraphs(activity.getWindow().getDecorView()));
            LinkedList<Intent> started = new LinkedList<>();
            // getNextStartedActivity hands back the most recently started intent first, so adding
            // each one at the front puts them back in start order.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) started.addFirst(next);
            for (Intent next : started) System.out.println("started: " + describe(next));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog still showing is printed, with the tree of its own window.
            if (dialog != null && dialog.isShowing()) System.out.println("dialog:\n" + viewTree(dialog.getWindow().getDecorView()));
            System.out.println("finishing: " + activity.isFinishing());
            System.out.println(soundsPlayed());
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            writePng(activity, new File(option("png", "target/start.png")));
        } else if (DreamService.class.isAssignableFrom(type)) {
            // A dream is only created here; attachDream then binds and attaches it so that it gets
            // a window.
            DreamService dream = Robolectric.buildService(type.asSubclass(DreamService.class), intent).create().get();
            attachDream(dream);
            idle(seconds);
            System.out.println(viewTree(dream.getWindow().getDecorView()));
            System.out.println(sceneGraphs(dream.getWindow().getDecorView()));
            System.out.println("dream: full screen " + dream.isFullscreen() + ", screen bright " + dream.isScreenBright());
        } else if (WallpaperService.class.isAssignableFrom(type)) {
            // Created, then its engine taken through surface creation and shown; the GL view
            // returned is where the scene graph is read.
            WallpaperService wallpaper = Robolectric.buildService(type.asSubclass(WallpaperService.class), intent).create().get();
            GLSurfaceView view = showEngine(wallpaper.onCreateEngine());
            idle(seconds);
            System.out.println(sceneGraphs(view));
        } else if (Service.class.isAssignableFrom(type)) {
            // startCommand(0, 1) passes no flags and start id 1.
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            idle(seconds);
            System.out.println("service running: " + service);
        } else if (ContentProvider.class.isAssignableFrom(type)) {
            // Prints the MIME type the provider gives for the data= URI, or null when no data was
            // set.
            ContentProvider provider = Robolectric.setupContentProvider(type.asSubclass(ContentProvider.class));
            idle(seconds);
            System.out.println("provider: " + provider + " type of " + intent.getData() + ": "
                    + (intent.getData() == null ? null : provider.getType(intent.getData())));
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            // Built with its no-argument constructor and handed the intent directly, with the
            // application as context; no broadcast goes through the system.
            BroadcastReceiver receiver = type.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
            receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
            idle(seconds);
            System.out.println("received: " + intent);
        } else {
            throw new IllegalArgumentException("Not an Android component: " + type.getName());
        }
    }

    /** Copies a folder's files and folders into the device's folder. */
    static void copyInto(String folder, File device) throws java.io.IOException {
        // Files.walk is pre-order, so each folder is copied, as an empty folder, before the files
        // inside it, and skip(1) leaves out the source folder itself. E.g. a folder in holding
        // in/a/b.txt gives device/a, then device/a/b.txt. Without a replace option, an entry that
        // already exists on the device makes the copy throw.
        if (folder == null) return;
        java.nio.file.Path from = new File(folder).toPath();
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.skip(1)::iterator) {
                java.nio.file.Files.copy(path, device.toPath().resolve(from.relativize(path).toString()));
            }
        }
    }

    /**
     * The device's qualifiers; where they name television, the UI mode a TV reports too. The device profile is made
     * again for them.
     */
    public static void setQualifiers(String qualifiers) {
        // The device profile is rebuilt last, once both the qualifiers and any TV UI mode are in
        // place.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Context context = RuntimeEnvironment.getApplication();
        if (qualifiers.contains("television")) {
            shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        DeviceProfile.init(context);
    }

    /**
     * The dream as the system starts it: bound, attached with a token, its window made by the platform's
     * DreamActivity (which the dream manager starts). Answers that activity, for the system to end it.
     */
    public static ActivityController<DreamActivity> attachDream(DreamService dream) throws Exception {
        final List<ActivityController<DreamActivity>> window = new ArrayList<>();
        // The dream's manager is replaced, so when the dream asks for its window activity,
        // Robolectric builds and sets up a DreamActivity from that intent and it is collected
        // here.
        ReflectionHelpers.setField(DreamService.class, dream, "mDreamManager", new IDreamManager.Default() {
            @Override
            public void startDreamActivity(Intent intent) {
                window.add(Robolectric.buildActivity(DreamActivity.class, intent).setup());
            }
        });
        // Bound through the dream service interface, then attached with a new token and a callback
        // that ignores the result.
        IDreamService binder = IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
        binder.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // One second of looper time lets the attach run; if no dream activity was started by then,
        // window.get(0) throws.
        idle(1);
        return window.get(0);
    }

    /**
     * A wallpaper engine as the system runs one: created, its surface made and sized as the display (the holder tells
     * its callbacks, then the engine), shown. Answers the engine's GL view: the holder's callback that is one.
     */
    public static GLSurfaceView showEngine(WallpaperService.Engine engine) {
        DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Engine created, surface created, then sized to the display; only after that are the
        // holder's callbacks told the same, and visibility comes last.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, display.widthPixels, display.heightPixels);
        GLSurfaceView view = null;
        // Each registered callback gets the created and changed calls with the display's size; the
        // last GLSurfaceView among them is returned, or null if none is one.
        for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, display.widthPixels, display.heightPixels);
            if (callback instanceof GLSurfaceView) view = (GLSurfaceView) callback;
        }
        engine.onVisibilityChanged(true);
        return view;
    }

    /** The sounds the app played, each with its count (the asset SoundPool of AlarmScreenTest records them). */
    static String soundsPlayed() throws java.io.IOException {
        StringBuilder b = new StringBuilder("sounds played:");
        // Every asset under sound/yolib is checked, and names never played are left out, so an app
        // that played nothing gives just "sounds played:".
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("sound/yolib")) {
            int n = AlarmScreenTest.ShadowAssetSoundPool.playbacks("sound/yolib/" + name).size();
            if (n > 0) b.append(' ').append(name).append(" x").append(n);
        }
        return b.toString();
    }

    /**
     * The request code each pushed activity was started with, keyed by its instance and read back
     * when follow pops it.
     */
    private static final Map<Activity, Integer> ourRequestCodes = new HashMap<>();
    /**
     * Another app's screen opened for a result and still waiting for a result step; null when none
     * is pending.
     */
    private static ShadowActivity.IntentForResult ourOpened;

    /**
     * One of the steps= (';'-separated): tap:X,Y (a touch in the activity's window, in px), swipe:X,Y,X2,Y2,
     * click:TEXT (the first shown view whose text or content description is TEXT, or its list or preference row, in
     * the dialogs and popups over the activity, the topmost first, or the activity), press:X,Y (a long press: a touch
     * held a second), type:TEXT (the text field that has the focus, or else the first one shown, the topmost window
     * first, gets TEXT in place of its text, then the keyboard's action key), menu (the main screen's overflow menu),
     * wait:S (seconds of the looper's time and as many of real time, for the app's own threads to finish),
     * back (the back key), leave (the home key: pause and stop), return (back to the app), result:NAME=VALUE (the
     * screen opened for a result answers RESULT_OK with that extra: another app's screen, or else this activity,
     * which finishes). The tests' user does them too.
     */
    public static void step(ActivityController<? extends Activity> controller, String step) {
        Activity activity = controller.get();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Keeps the activity's own window and every window added after it, such as dialogs and
        // popups, in order, so the last one is the topmost; if the decor view is not among them,
        // indexOf gives -1 and all windows are kept.
        windows = windows.subList(Math.max(0, windows.indexOf(activity.getWindow().getDecorView())), windows.size());
        View window = windows.get(windows.size() - 1);
        // Split at the first colon only, so TEXT may hold colons itself; a step with no argument,
        // such as back, gives a one-element array.
        String[] s = step.split(":", 2);
        if (s[0].equals("tap") || s[0].equals("swipe") || s[0].equals("press")) {
            String[] p = s[1].split(",");
            float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
            // With only two coordinates, the end point is the start point.
            float toX = p.length > 2 ? Float.parseFloat(p[2]) : x, toY = p.length > 2 ? Float.parseFloat(p[3]) : y;
            // Twelve events: DOWN at i 0, MOVE from 1 to 10, UP at 11. k = min(i, 10)/10 moves the
            // point in tenths, e.g. i 5 is halfway, and UP lands on the end point.
            for (int i = 0; i <= 11; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // A tap or press has exactly two coordinates, so it sends only DOWN and UP, both
                // at the same place.
                if (action == MotionEvent.ACTION_MOVE && p.length == 2) continue;
                long now = SystemClock.uptimeMillis();
                float k = Math.min(i, 10) / 10f;
                MotionEvent e = MotionEvent.obtain(now, now, action, x + (toX - x) * k, y + (toY - y) * k, 0);
                activity.getWindow().getDecorView().dispatchTouchEvent(e);
                e.recycle();
                // A press holds one second of looper time after DOWN; other events idle zero
                // seconds, which only runs what is already due.
                idle(i == 0 && s[0].equals("press") ? 1 : 0);
            }
        } else if (s[0].equals("click")) {
            View found = null;
            // Windows are searched from the topmost down, stopping at the first match.
            for (int i = windows.size() - 1; i >= 0 && found == null; i--) {
                // && binds tighter than ||, so the text is compared only for a TextView, but the
                // content description for any view.
                found = find(windows.get(i), v -> v instanceof TextView && s[1].equals(String.valueOf(((TextView) v).getText()))
                        || s[1].equals(String.valueOf(v.getContentDescription())));
            }
            if (found == null) throw new IllegalArgumentException("Nothing shows " + s[1]);
            click(found);
        } else if (s[0].equals("type")) {
            View field = null;
            for (int i = windows.size() - 1; i >= 0 && field == null; i--) {
                View focused = windows.get(i).findFocus();
                // Within a window, a focused EditText wins; otherwise the first shown EditText, in
                // tree order.
                field = focused instanceof EditText ? focused : find(windows.get(i), v -> v instanceof EditText);
            }
            if (field == null) throw new IllegalArgumentException("No text field to type in");
            // as a keyboard types: through the field's input connection, then its action key (Search, Next, Done)
            field.requestFocus();
            EditorInfo info = new EditorInfo();
            InputConnection keyboard = field.onCreateInputConnection(info);
            // Selecting the whole text first makes commitText replace it rather than insert at the
            // cursor.
            keyboard.setSelection(0, ((EditText) field).length());
            keyboard.commitText(s[1], 1);
            // The action key is sent only when the field does not ask for no enter action; the
            // action is the masked part of imeOptions, such as Search, Next or Done.
            if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) keyboard.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        } else if (s[0].equals("menu")) {
            ((yo.app.activity.MobileFragment) activity.getFragmentManager().findFragmentById(yo.app.R.id.dock)).getOverflowMenuController().open();
        } else if (s[0].equals("wait")) {
            // Idles in looper and real time, then returns at once, skipping the extra second that
            // the other steps end with.
            idle(Long.parseLong(s[1]), true);
            return;
        } else if (s[0].equals("back")) {
            // Sent to the topmost window, so an open dialog gets the key before the activity.
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // Robolectric's Activity.onBackPressed only finishes; the platform's pops the fragments' back stack first
            if (activity.isFinishing() && activity.getFragmentManager().getBackStackEntryCount() > 0) {
                // The finishing flag is cleared and one back-stack entry popped, so the activity
                // keeps running.
                shadowOf(activity).resetIsFinishing();
                activity.getFragmentManager().popBackStackImmediate();
            }
        } else if (s[0].equals("leave")) {
            // Pause then stop, as when the home key is pressed; return later restarts and resumes
            // this same controller.
            controller.pause().stop();
        } else if (s[0].equals("return")) {
            controller.restart().resume();
        } else if (s[0].equals("run")) {
            // the tests' own steps through screens this one opens: a public static method that takes the controller
            int h = s[1].indexOf('#');
            try {
                // The argument is CLASS#METHOD; the method is looked up by name with one
                // ActivityController parameter and invoked statically. Without a '#', the
                // substring throws before any reflection.
                Class.forName(s[1].substring(0, h)).getMethod(s[1].substring(h + 1), ActivityController.class).invoke(null, controller);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(step, e);
            }
        } else if (s[0].equals("result")) {
            // NAME=VALUE is split at the first '=', so the value may hold more of them; with no
            // '=' the step throws. The extra is always a string.
            Intent data = new Intent().putExtra(s[1].substring(0, s[1].indexOf('=')), s[1].substring(s[1].indexOf('=') + 1));
            System.out.println("answer: " + (ourOpened != null ? ourOpened.intent : activity.getIntent()).getComponent() + " " + data.getExtras());
            // A pending screen of another app answers straight into the activity; otherwise the
            // activity answers itself and finishes, and follow then hands that result to the
            // activity below.
            if (ourOpened != null) shadowOf(activity).receiveResult(ourOpened.intent, Activity.RESULT_OK, data);
            else {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
            // Cleared either way, so one opened screen takes one answer.
            ourOpened = null;
        } else {
            throw new IllegalArgumentException("No such step: " + step);
        }
        // A second of looper time after each step lets posted work settle before follow looks at
        // the stack.
        idle(1);
    }

    /**
     * After a step: an activity of the app that it started runs on top (the one below paused); another app's screen
     * that it opened for a result waits for a result: step; the top activity, finished, hands its result to the one
     * below, which resumes.
     */
    public static void follow(List<ActivityController<? extends Activity>> stack) throws ClassNotFoundException {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        // Only the newest activity started by the top one is looked at, once per step.
        ShadowActivity.IntentForResult next = shadowOf(top.get()).getNextStartedActivityForResult();
        ComponentName started = next == null ? null : next.intent.getComponent();
        // An activity in the app's own package is run here; a screen of another package is never
        // built.
        if (started != null && started.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // Pause the caller, set up the new activity, then stop the caller: the order Android
            // uses when one activity starts another.
            top.pause();
            stack.add(Robolectric.buildActivity(Class.forName(started.getClassName()).asSubclass(Activity.class), next.intent).setup());
            // A plain startActivity is recorded with a negative code, which later means that no
            // result goes back.
            ourRequestCodes.put(stack.get(stack.size() - 1).get(), next.requestCode);
            top.stop();
            idle(1);
        } else if (next != null && next.requestCode >= 0) {
            // Kept only when started for a result; another app's screen started without one is
            // dropped.
            ourOpened = next;
        } else if (next == null && top.get().isFinishing() && stack.size() > 1) {
            // Popping needs nothing new started, the top finishing and more than one entry, so the
            // root activity is never removed.
            stack.remove(top);
            ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
            top.pause();
            caller.restart();
            // Each activity above the first was pushed by this method with its code recorded, so
            // remove finds an entry; a negative code means the caller asked for no result. The
            // result arrives after restart and before resume.
            if (ourRequestCodes.remove(top.get()) >= 0) {
                shadowOf(caller.get()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            }
            caller.resume().postResume().topActivityResumed(true);
            // The finished activity is stopped and destroyed only after the caller has resumed.
            top.stop().destroy();
            idle(1);
        }
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
        // A hidden view is skipped with its whole subtree; otherwise a view is tested before its
        // children, depth-first, so the first shown match in tree order wins.
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View view) {
        // Walks up from the view: a row whose parent is an AdapterView gets an item click with its
        // position and id, which covers list and preference rows; otherwise the nearest clickable
        // view, starting with the view itself, is clicked. If neither turns up, the view is
        // clicked anyway.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** The intent with its extras, and the intents among them. */
    static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // A nested intent is described in turn and indented two more spaces per level;
                // object arrays print element by element, other values by their own string.
                b.append("\n  ").append(key).append('=').append(value instanceof Intent ? describe((Intent) value).replace("\n", "\n  ")
                        : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
            }
        }
        return b.toString();
    }

    static Intent intent() {
        // The action is MAIN unless action= is given.
        Intent intent = new Intent(option("action", Intent.ACTION_MAIN));
        String data = option("data", null);
        if (data != null) intent.setData(Uri.parse(data));
        Bundle extras = new Bundle();
        for (String key : System.getProperties().stringPropertyNames()) {
            // Each start.extra.NAME property becomes the extra NAME, with a typed prefix cut off
            // by its length: int:3 gives the int 3, double:0.5 the double 0.5. A bool: value other
            // than true, in any case, gives false; a malformed number throws.
            if (!key.startsWith("start.extra.")) continue;
            String extra = key.substring("start.extra.".length());
            String value = System.getProperty(key);
            if (value.startsWith("int:")) extras.putInt(extra, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("long:")) extras.putLong(extra, Long.parseLong(value.substring(5)));
            else if (value.startsWith("bool:")) extras.putBoolean(extra, Boolean.parseBoolean(value.substring(5)));
            else if (value.startsWith("double:")) extras.putDouble(extra, Double.parseDouble(value.substring(7)));
            else extras.putString(extra, value);
        }
        intent.putExtras(extras);
        return intent;
    }

    static Class<?> launcherActivity() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("The manifest names no launcher activity yet: give component=");
        // If several activities answer the launcher intent, the first one listed is used.
        return Class.forName(found.get(0).activityInfo.name);
    }

    /** Runs the main looper for the given seconds of clock time, as the device would, with a GL frame a step. */
    public static void idle(long seconds) {
        idle(seconds, false);
    }

    /** Also in real time: a step waits until as much real time as looper time has passed since the start. */
    static void idle(long seconds, boolean realTime) {
        // Taken once, so each real-time wait is measured from the start and not from the previous
        // slice.
        long start = System.currentTimeMillis();
        try {
            // Slices of 100 ms: 3 seconds gives 30 slices, while 0 gives none and leaves only the
            // final idle.
            for (long ms = 0; ms < seconds * 1000; ms += 100) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // Each slice also waits for one GL frame, so rendering keeps pace with looper
                // time.
                GLSurfaceViewHost.awaitFrames(1);
                // Sleeps until start + ms + 100, e.g. the slice at ms 200 waits until 300 ms after
                // the start; max(0, …) skips the sleep once real time is already past that point.
                if (realTime) Thread.sleep(Math.max(0, start + ms + 100 - System.currentTimeMillis()));
            }
            // A last idle without moving the clock runs whatever the slices left queued for now.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The scene graph (rs.lib's DisplayTrace) of each GL view's stage. */
    public static String sceneGraphs(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof GLSurfaceView) {
            GLSurfaceView.Renderer renderer = ((ShadowGLSurfaceViewHost) Shadow.extract(view)).getRenderer();
            if (renderer instanceof PixiRenderer) {
                // read on the GL thread, which changes the tree
                final PixiRenderer pixi = (PixiRenderer) renderer;
                final String[] trace = new String[1];
                final CountDownLatch latch = new CountDownLatch(1);
                ((GLSurfaceView) view).queueEvent(() -> {
                    trace[0] = pixi.stage == null ? null : DisplayTrace.format(pixi.stage);
                    latch.countDown();
                });
                try {
                    // Waits at most ten seconds; if the event has not run by then, trace[0] is
                    // still null and this view is left out.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (trace[0] != null) {
                    b.append("scene graph of ").append(view.getClass().getName()).append('\n').append(trace[0]).append('\n');
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched too, so every GL view under the given view is reported, in
            // tree order.
            for (int i = 0; i < group.getChildCount(); i++) b.append(sceneGraphs(group.getChildAt(i)));
        }
        return b.toString();
    }

    public static String viewTree(View view) {
        StringBuilder b = new StringBuilder();
        viewTree(view, "", b);
        return b.toString();
    }

    /**
     * One line per view, indented two spaces per level of depth, with children after their parent.
     */
    private static void viewTree(View view, String indent, StringBuilder b) {
        b.append(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                // The id's resource name where the resources know it; an id with no resource entry
                // makes the lookup throw, and the number is printed instead.
                b.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                b.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) b.append(" \"").append(((TextView) view).getText()).append('"');
        // Content descriptions are shown only on leaf views.
        if (!(view instanceof ViewGroup) && view.getContentDescription() != null) b.append(" '").append(view.getContentDescription()).append('\'');
        if (view instanceof Checkable) b.append(((Checkable) view).isChecked() ? " (checked)" : " (unchecked)");
        if (view instanceof WebView) b.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        // Only a view that is not VISIBLE is marked, as gone or invisible.
        if (view.getVisibility() != View.VISIBLE) b.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        b.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) viewTree(group.getChildAt(i), indent + "  ", b);
        }
    }

    public static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A bitmap needs both sides at least 1, so a decor view not yet laid out still gives a 1x1
        // picture.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Parent folders are made first, so the default target/start.png is written even when
        // there is no target folder yet.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file.getAbsolutePath() + " " + w + "x" + h);
    }
}
