package yo.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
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
import java.util.List;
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
    static String option(String name, String fallback) {
        return System.getProperty("start." + name, fallback);
    }

    @Test
    public void run() throws Exception {
        String qualifiers = option("qualifiers", null);
        if (qualifiers != null) setQualifiers(qualifiers);
        String grant = option("grant", null);
        if (grant != null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.split(","));
        String location = option("location", null);
        if (location != null) {
            android.location.Location device = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            device.setLatitude(Double.parseDouble(location.split(",")[0]));
            device.setLongitude(Double.parseDouble(location.split(",")[1]));
            device.setTime(System.currentTimeMillis());
            android.location.LocationManager manager = (android.location.LocationManager)
                    RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
            shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, device);
        }
        String files = option("files", null);
        if (files != null) {
            for (File file : new File(files).listFiles()) {
                java.nio.file.Files.copy(file.toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), file.getName()).toPath());
            }
        }
        // a developer build's switches (rs.lib.D's booleans, e.g. debug,SCREEN_SHOOTING), which nothing at run time sets
        String switches = option("switches", null);
        if (switches != null) {
            for (String field : switches.split(",")) rs.lib.D.class.getField(field).setBoolean(null, true);
        }
        Intent intent = intent();
        String name = option("component", null);
        Class<?> type = name != null ? Class.forName(name) : launcherActivity();
        long seconds = Long.parseLong(option("seconds", "3"));
        System.out.println("start: " + type.getName() + " " + intent);
        if (Activity.class.isAssignableFrom(type)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            idle(seconds);
            String taps = option("tap", null);
            for (String point : taps == null ? new String[0] : taps.split(";")) {
                tap(activity.getWindow().getDecorView(), Float.parseFloat(point.split(",")[0]), Float.parseFloat(point.split(",")[1]));
                idle(1);
                answer(activity);
                idle(seconds);
            }
            System.out.println(soundsPlayed());
            String steps = option("then", null);
            if (steps != null) then(activity, steps);
            String userSteps = option("steps", null);
            if (userSteps != null) steps(controller, userSteps);
            System.out.println(viewTree(activity.getWindow().getDecorView()));
            System.out.println(sceneGraphs(activity.getWindow().getDecorView()));
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null) System.out.println("started: " + started + " " + started.getExtras());
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            writePng(activity, new File(option("png", "target/start.png")));
        } else if (DreamService.class.isAssignableFrom(type)) {
            DreamService dream = Robolectric.buildService(type.asSubclass(DreamService.class), intent).create().get();
            attachDream(dream);
            idle(seconds);
            System.out.println(viewTree(dream.getWindow().getDecorView()));
            System.out.println(sceneGraphs(dream.getWindow().getDecorView()));
            System.out.println("dream: full screen " + dream.isFullscreen() + ", screen bright " + dream.isScreenBright());
        } else if (WallpaperService.class.isAssignableFrom(type)) {
            WallpaperService wallpaper = Robolectric.buildService(type.asSubclass(WallpaperService.class), intent).create().get();
            GLSurfaceView view = showEngine(wallpaper.onCreateEngine());
            idle(seconds);
            System.out.println(sceneGraphs(view));
        } else if (Service.class.isAssignableFrom(type)) {
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            idle(seconds);
            System.out.println("service running: " + service);
        } else if (ContentProvider.class.isAssignableFrom(type)) {
            ContentProvider provider = Robolectric.setupContentProvider(type.asSubclass(ContentProvider.class));
            idle(seconds);
            System.out.println("provider: " + provider + " type of " + intent.getData() + ": "
                    + (intent.getData() == null ? null : provider.getType(intent.getData())));
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            BroadcastReceiver receiver = type.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
            receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
            idle(seconds);
            System.out.println("received: " + intent);
        } else {
            throw new IllegalArgumentException("Not an Android component: " + type.getName());
        }
    }

    /**
     * The device's qualifiers; where they name television, the UI mode a TV reports too. The device profile is made
     * again for them.
     */
    public static void setQualifiers(String qualifiers) {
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
        ReflectionHelpers.setField(DreamService.class, dream, "mDreamManager", new IDreamManager.Default() {
            @Override
            public void startDreamActivity(Intent intent) {
                window.add(Robolectric.buildActivity(DreamActivity.class, intent).setup());
            }
        });
        IDreamService binder = IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
        binder.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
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
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, display.widthPixels, display.heightPixels);
        GLSurfaceView view = null;
        for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, display.widthPixels, display.heightPixels);
            if (callback instanceof GLSurfaceView) view = (GLSurfaceView) callback;
        }
        engine.onVisibilityChanged(true);
        return view;
    }

    /** A finger down and up at the point (x,y) of the first GL view, in its own pixels (the stage's points). */
    static void tap(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), x, y);
        }
        if (!(view instanceof GLSurfaceView)) return;
        System.out.println("tap: " + x + "," + y);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The screen that the app opened for a result answers OK with the result=NAME=VALUE extra, as a user there would. */
    static void answer(Activity activity) {
        String result = option("result", null);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (result == null || opened == null) return;
        Intent data = new Intent().putExtra(result.substring(0, result.indexOf('=')), result.substring(result.indexOf('=') + 1));
        System.out.println("answer: " + opened.intent.getComponent() + " " + data.getExtras());
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, data);
    }

    /** The sounds the app played, each with its count (the asset SoundPool of AlarmScreenTest records them). */
    static String soundsPlayed() throws java.io.IOException {
        StringBuilder b = new StringBuilder("sounds played:");
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("sound/yolib")) {
            int n = AlarmScreenTest.ShadowAssetSoundPool.playbacks("sound/yolib/" + name).size();
            if (n > 0) b.append(' ').append(name).append(" x").append(n);
        }
        return b.toString();
    }

    /**
     * Does what a user does, in order (steps separated by ';'): tap:X,Y (a touch in the window, in px), swipe:X,Y,X2,Y2, click:TEXT
     * (the view or list row showing the text, in the open popup, dialog or window), wait:S (seconds), back (the back
     * key), leave (the home key: pause and stop), return (back to the app). Then prints the activities that the app
     * started, the dialog that shows and whether the activity is finishing.
     */
    static void steps(ActivityController<? extends Activity> controller, String steps) {
        Activity activity = controller.get();
        for (String step : steps.split(";")) {
            System.out.println("step: " + step.trim());
            step(controller, step.trim());
        }
        java.util.LinkedList<Intent> started = new java.util.LinkedList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) started.addFirst(next);
        for (Intent next : started) System.out.println("started: " + describe(next));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog:\n" + viewTree(dialog.getWindow().getDecorView()));
        System.out.println("finishing: " + activity.isFinishing());
    }

    /** One of the steps; the tests' user does them too. */
    public static void step(ActivityController<? extends Activity> controller, String step) {
        Activity activity = controller.get();
        String[] s = step.split(":", 2);
        if (s[0].equals("tap") || s[0].equals("swipe")) {
            String[] p = s[1].split(",");
            float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
            float toX = p.length > 2 ? Float.parseFloat(p[2]) : x, toY = p.length > 2 ? Float.parseFloat(p[3]) : y;
            for (int i = 0; i <= 11; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                if (action == MotionEvent.ACTION_MOVE && p.length == 2) continue;
                long now = SystemClock.uptimeMillis();
                float k = Math.min(i, 10) / 10f;
                MotionEvent e = MotionEvent.obtain(now, now, action, x + (toX - x) * k, y + (toY - y) * k, 0);
                activity.getWindow().getDecorView().dispatchTouchEvent(e);
                e.recycle();
                idle(0);
            }
        } else if (s[0].equals("click")) {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View found = null;
            if (popup != null && popup.isShowing()) found = find(popup.getContentView(), s[1]);
            if (found == null && dialog != null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), s[1]);
            if (found == null) found = find(activity.getWindow().getDecorView(), s[1]);
            if (found == null) throw new IllegalArgumentException("Nothing shows " + s[1]);
            click(found);
        } else if (s[0].equals("wait")) {
            idle(Long.parseLong(s[1]));
            return;
        } else if (s[0].equals("back")) {
            activity.onBackPressed();
        } else if (s[0].equals("leave")) {
            controller.pause().stop();
        } else if (s[0].equals("return")) {
            controller.restart().resume();
        } else if (s[0].equals("run")) {
            // the tests' own steps through screens this one opens: a public static method that takes the controller
            int h = s[1].indexOf('#');
            try {
                Class.forName(s[1].substring(0, h)).getMethod(s[1].substring(h + 1), ActivityController.class).invoke(null, controller);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(step, e);
            }
        } else {
            throw new IllegalArgumentException("No such step: " + step);
        }
        idle(1);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View view) {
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
                b.append("\n  ").append(key).append('=').append(value instanceof Intent ? describe((Intent) value).replace("\n", "\n  ")
                        : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
            }
        }
        return b.toString();
    }

    static Intent intent() {
        Intent intent = new Intent(option("action", Intent.ACTION_MAIN));
        String data = option("data", null);
        if (data != null) intent.setData(Uri.parse(data));
        Bundle extras = new Bundle();
        for (String key : System.getProperties().stringPropertyNames()) {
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
        return Class.forName(found.get(0).activityInfo.name);
    }

    /** Runs the main looper for the given seconds of clock time, as the device would, with a GL frame a step. */
    public static void idle(long seconds) {
        try {
            for (long ms = 0; ms < seconds * 1000; ms += 100) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                GLSurfaceViewHost.awaitFrames(1);
            }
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
            for (int i = 0; i < group.getChildCount(); i++) b.append(sceneGraphs(group.getChildAt(i)));
        }
        return b.toString();
    }

    public static String viewTree(View view) {
        StringBuilder b = new StringBuilder();
        viewTree(view, "", b);
        return b.toString();
    }

    private static void viewTree(View view, String indent, StringBuilder b) {
        b.append(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                b.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                b.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) b.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof WebView) b.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        if (view.getVisibility() != View.VISIBLE) b.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        b.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) viewTree(group.getChildAt(i), indent + "  ", b);
        }
    }

    /**
     * then=STEP;STEP...: after the run, each step followed by a second's run: "back" (the Back key, to the dialog
     * shown if one is), "menu" (the main screen's overflow menu), "click:TEXT" (the list item showing the text, in
     * the dialog or else the popup shown last), "wait:S" (S seconds more).
     */
    static void then(Activity activity, String steps) {
        for (String step : steps.split(";")) {
            System.out.println("step: " + step);
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            if (step.equals("back") && dialog != null && dialog.isShowing()) dialog.onBackPressed();
            else if (step.equals("back")) activity.onBackPressed();
            else if (step.equals("menu")) ((yo.app.activity.MobileFragment) activity.getFragmentManager()
                    .findFragmentById(yo.app.R.id.dock)).getOverflowMenuController().open();
            else if (step.startsWith("click:")) click(step.substring("click:".length()));
            else if (step.startsWith("wait:")) idle(Long.parseLong(step.substring("wait:".length())));
            else throw new IllegalArgumentException("Unknown step: " + step);
            idle(1);
        }
    }

    private static void click(String text) {
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = findList(root);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (viewTree(list.getAdapter().getView(i, null, list)).contains("\"" + text + "\"")) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new IllegalArgumentException("No list item \"" + text + "\"");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    public static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file.getAbsolutePath() + " " + w + "x" + h);
    }
}
