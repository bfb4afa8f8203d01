package yo.host;

import java.io.File;
import java.io.IOException;

import yo.server.StandInServer;

/**
 * Robolectric runs this in place of HostApplication (its "Test" name) for the tests and the start: unless a test or
 * the start's "server=" option pointed the program elsewhere, it answers from the stand-in server on the sample data,
 * so that no run calls the address that the code names. The start's "options=" file is the app's options file, and
 * its "switches=" are a developer build's (rs.lib.D's booleans, e.g. debug,SCREEN_SHOOTING), set before the program starts.
 */
public class TestHostApplication extends HostApplication {
    private static String ourSampleServerUrl;

    @Override
    public void onCreate() {
        if (System.getProperty(Host.SERVER_URL_PROPERTY) == null) {
            System.setProperty(Host.SERVER_URL_PROPERTY, sampleServerUrl(System.getProperty("start.server", "stubs/yo/server/sample")));
        }
        String options = System.getProperty("start.options");
        if (options != null) {
            try {
                java.nio.file.Files.copy(new File(options).toPath(), new File(getFilesDir(), "options.json").toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String switches = System.getProperty("start.switches");
        if (switches != null) {
            for (String field : switches.split(",")) {
                try {
                    rs.lib.D.class.getField(field).setBoolean(null, true);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(field, e);
                }
            }
        }
        super.onCreate();
    }

    private static synchronized String sampleServerUrl(String dataDir) {
        if (ourSampleServerUrl == null) {
            try {
                ourSampleServerUrl = new StandInServer(new File(dataDir)).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return ourSampleServerUrl;
    }
}
