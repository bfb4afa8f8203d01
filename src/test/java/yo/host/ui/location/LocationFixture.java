package yo.host.ui.location;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import yo.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The location screens' tests: a stand-in server on their own locations, and a wait that runs the main looper.
 */
public class LocationFixture {
    public static final String PARIS_ID = "gn:2988507";

    /** London, Paris and New York City. */
    public static StandInServer startServer() throws Exception {
        File data = Files.createTempDirectory("locations").toFile();
        write(data, "locations/2643743.json", "{\"name\":\"London\",\"country\":\"United Kingdom\",\"path\":\"2635167/2643743\",\"latitude\":\"51.50853\",\"longitude\":\"-0.12574\",\"e_time_zone\":\"0:00\"}");
        write(data, "locations/2988507.json", "{\"name\":\"Paris\",\"country\":\"France\",\"path\":\"3017382/2988507\",\"latitude\":\"48.85341\",\"longitude\":\"2.3488\",\"e_time_zone\":\"1:00\"}");
        write(data, "locations/5128581.json", "{\"name\":\"New York City\",\"country\":\"United States\",\"path\":\"6252001/5128581\",\"latitude\":\"40.71427\",\"longitude\":\"-74.00597\",\"e_time_zone\":\"-5:00\"}");
        StandInServer server = new StandInServer(data);
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds; the searches and the loads work on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
