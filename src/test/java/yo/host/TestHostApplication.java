package yo.host;

import java.io.File;
import java.io.IOException;

import yo.server.StandInServer;

/**
 * Robolectric runs this in place of HostApplication (its "Test" name) for the tests and the start: unless a test or
 * the start's "server=" option pointed the program elsewhere, it answers from the stand-in server on the sample data,
 * so that no run calls the address that the code names.
 */
public class TestHostApplication extends HostApplication {
    private static String ourSampleServerUrl;

    @Override
    public void onCreate() {
        if (System.getProperty(Host.SERVER_URL_PROPERTY) == null) {
            System.setProperty(Host.SERVER_URL_PROPERTY, sampleServerUrl(System.getProperty("start.server", "stubs/yo/server/sample")));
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
