/*
 * Keeps the host's settings as one JSON document that is read from disk into the model's
 * singletons and written back from them. load reads text from a test asset or from the file at
 * path, installs the parsed object with setJson, pushes each section into the model (location
 * infos, unit system, favorite locations, landscapes, widgets) and then calls apply. doValidate
 * goes the other way: it rebuilds the sections it owns from the model into myJson and hands the
 * document to a JsonDiskSaveTask. load, save and doValidate throw unless called on the main
 * thread, and path must be set before load or save. One shared instance is reached through geti.
 */
package yo.host.model.options;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.json.JsonData;
import rs.lib.json.JsonDiskSaveTask;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.widget.WidgetInfos;

/**
 * Sections absent from the stored JSON fall back to the built-in defaults below, so a first run
 * with no file still yields a complete model.
 */
public class Options extends JsonData {
    /**
     * Target file for both load and save; load throws when it is null even if testAssetsPath is
     * set, while save only logs and skips.
     */
    public String path = null;
    /**
     * When non-null, load reads this asset instead of the file at path, but path must still be
     * set.
     */
    public String testAssetsPath = null;
    /**
     * Created lazily by geti.
     */
    private static Options ourInstance;

    /**
     * A second construction is only reported, not prevented, so the new object is still built.
     */
    public Options() {
        if (ourInstance != null)
            D.severe("Options already created");
    }

    /**
     * The model sections are written into myJson before saving so the file reflects the current
     * model rather than what was last loaded.
     */
    @Override
    protected void doValidate() {
        if (Thread.currentThread()!= rs.lib.RsSystemContext.geti().mainThreadController.getThread())
            throw new RuntimeException("Not main thread");

        writeModelParts();
        save();

    }

    /**
     * The task receives myJson itself, so the document is expected to be fully rebuilt by
     * writeModelParts before this is called.
     */
    private void save() {
        if (Thread.currentThread()!= rs.lib.RsSystemContext.geti().mainThreadController.getThread())
            throw new RuntimeException("Not main thread");

        if (path == null) {
            D.severe("Options.save(), path missing, skipped");
            return;
        }

        new JsonDiskSaveTask(path, myJson).start();

    }


    /**
     * Every shown path returns null; read and parse failures are logged in release builds and
     * thrown as RuntimeException when D.beta is set.
     */
    public Error load () {
        if (Thread.currentThread() != rs.lib.RsSystemContext.geti().mainThreadController.getThread())
            throw new RuntimeException("Not main thread");

        if (path == null) throw new RuntimeException("Options.load(), path missing, skipped");
        String text = null;
        JSONObject json = null;
        if (testAssetsPath != null) {
            InputStream stream = null;
            try {
                stream = rs.lib.RsSystemContext.geti().getAssetManager().open(testAssetsPath);
                // The buffer is sized from available() and filled by a single read call.
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                text = new String(buffer, "UTF-8");
                try {
                    json = new JSONObject(text);
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            } catch (IOException io) {
                rs.lib.D.severe(io);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException io) {
                        rs.lib.D.severe(io);
                    }
                }
            }
        } else {


            // A missing file leaves json null, so the reads below run against the current myJson
            // and fill each section from its default.
            File file = new File(path);
            if (file.exists()) {
                FileReader file_reader = null;
                try {
                    file_reader = new FileReader(file);
                    // The buffer length is the file's byte length and is filled by a single read
                    // call.
                    char[] file_content = new char[(int) file.length()];
                    file_reader.read(file_content);
                    text = new String(file_content);

                } catch (FileNotFoundException fnfe) {
                    // Beta builds fail at once; release builds log and continue with text still
                    // null, which skips parsing below.
                    if (rs.lib.D.beta) throw new RuntimeException(fnfe);
                    rs.lib.D.severe(fnfe);
                } catch (IOException ioe) {
                    if (rs.lib.D.beta) throw new RuntimeException(ioe);
                    rs.lib.D.severe(ioe);
                } finally {
                    if (file_reader != null) {
                        try {
                            file_reader.close();
                        } catch (IOException ioe) {
                            rs.lib.D.severe(ioe);
                        }
                    }
                }

                // An empty file is reported instead of parsed; a failed read leaves text null and
                // parsing is skipped, since the read error was already reported.
                if ("".equals(text)) {
                    if (rs.lib.D.beta) throw new RuntimeException("Options, text...\n" + text);
                    rs.lib.D.severeStackTrace("Options, text...\n" + text);
                } else if (text != null) {
                    try {
                        json = new JSONObject(text);
                    } catch (JSONException jse) {
                        if (rs.lib.D.beta) throw new RuntimeException(jse + ", text...\n" + text);
                        rs.lib.D.severe(jse);
                    }
                }
            }
        }

        // On any failure the previous myJson is kept, so the model is re-read from it instead of
        // being left unread.
        if (json != null) setJson(json);

        // The model parts must be read before apply so apply works on the freshly loaded values.
        readModelParts();

        apply();

        return null;
    }



    /**
     * Sections are read in a fixed order; a JSONException in one aborts the remaining reads, e.g.
     * a failure in readUnitSystem leaves favorites, landscapes and widgets unread.
     */
    private void readModelParts() {
        try {
            readLocationInfos();
            readUnitSystem();
            readLocationManager();
            readFavoriteLandscapes();
            readWidgetInfos();
        } catch (JSONException jse) {
            rs.lib.D.severe(rs.lib.util.RsUtil.formatStackTrace(jse));
        }
    }



    /**
     * The "landscapes" node is not rebuilt here, so whatever load placed in myJson is saved
     * unchanged; as with reading, one JSONException skips the later sections.
     */
    private void writeModelParts() {
        try {
            writeLocationInfos();
            writeLocationManager();
            writeUnitSystem();
            writeWidgetInfos();
        } catch (JSONException jse) {
            rs.lib.D.severe(rs.lib.util.RsUtil.formatStackTrace(jse));
        }
    }

    /**
     * Fallback entry parsed by readLocationInfos when the stored infos lack the id it checks for.
     */
    private static final String oxfordLocationInfoNodeString =
            "        {\n" +
                    "            \"landscape\": \"com.yowindow.village\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:2640729\",\n" +
                    "                \"name\": \"Oxford\",\n" +
                    "                \"path\": \"2635167/6269131/2640729\",\n" +
                    "                \"latitude\": \"51.75\",\n" +
                    "                \"longitude\": \"-1.26\",\n" +
                    "                \"e_time_zone\": \"01:00\",\n" +
                    "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                    "                \"icao\": \"EGTK\",\n" +
                    "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                    "            }\n" +
                    "        }\n" +
                    "\t    ]\n" +
                    "    }";

    /**
     * Default list used when myJson has no locations/location array; every entry is flagged demo
     * and its ids match the default favorites below.
     */
    private static final String defaultLocationInfosNodeString = "{\n" +
            "\t\t\"location\" :[\n" +
            "\t\t{\n" +
            "         \"landscape\": \"com.yowindow.town\",\n" +
            "\t\t  \"demo\": \"true\",\n" +
            "         \"server\": {\n" +
            "             \"id\": \"gn:3067696\",\n" +
            "             \"name\": \"Prague\",\n" +
            "             \"path\": \"3077311/3067695/3067696\",\n" +
            "             \"latitude\": \"50.09\",\n" +
            "             \"longitude\": \"14.42\",\n" +
            "             \"e_time_zone\": \"2:00\",\n" +
            "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
            "             \"icao_id\": \"LKKB\",\n" +
            "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
            "            }\n" +
            "        },\n" +
            "        {\n" +
            "           \"landscape\": \"com.yowindow.airport\",\n" +
            "\t\t    \"demo\": \"true\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:5128581\",\n" +
            "                \"name\": \"New York City\",\n" +
            "                \"path\": \"6252001/5128638/5128581\",\n" +
            "                \"latitude\": \"40.71\",\n" +
            "                \"longitude\": \"-74.01\",\n" +
            "                \"e_time_zone\": \"-5:00\",\n" +
            "                \"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
            "                \"icao\": \"KNYC\",\n" +
            "                \"e_digest\": \"e9d8000d36815add5791c344fb185d57_-5:00\"\n" +
            "            }\n" +
            "        },\n" +
            "         {\n" +
            "             \"landscape\": \"com.yowindow.valley\",\n" +
            "\t\t      \"demo\": \"true\",\n" +
            "             \"server\": {\n" +
            "                 \"id\": \"gn:2775220\",\n" +
            "                 \"name\": \"Innsbruck\",\n" +
            "                 \"path\": \"2782113/2763586/2775220\",\n" +
            "                 \"latitude\": \"47.26\",\n" +
            "                 \"longitude\": \"11.39\",\n" +
            "                 \"e_time_zone\": \"2:00\",\n" +
            "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
            "                 \"icao_id\": \"LOWI\",\n" +
            "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
            "                 \"currentProviderId\": \"metar\",\n" +
            "                 \"forecastProviderId\": \"yrno\"\n" +
            "             }\n" +
            "         },\n\n\n" +
            "        {\n" +
            "            \"landscape\": \"com.yowindow.oriental\",\n" +
            "\t\t     \"demo\": \"true\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:1850147\",\n" +
            "                \"name\": \"Tokyo\",\n" +
            "                \"path\": \"1861060/1850144/1850147\",\n" +
            "                \"latitude\": \"35.61\",\n" +
            "                \"longitude\": \"139.58\",\n" +
            "                \"e_time_zone\": \"9:00\",\n" +
            "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
            "                \"icao\": \"RJTT\",\n" +
            "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
            "            }\n" +
            "        },\n" +
            "        {\n" +
            "            \"landscape\": \"com.yowindow.seaside\",\n" +
            "\t\t     \"demo\": \"true\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:5368361\",\n" +
            "                \"name\": \"Los Angeles\",\n" +
            "                \"path\": \"6252001/5332921/5368361\",\n" +
            "                \"latitude\": \"34.05\",\n" +
            "                \"longitude\": \"-118.24\",\n" +
            "                \"e_time_zone\": \"-8:00\",\n" +
            "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
            "                \"icao\": \"KCQT\",\n" +
            "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
            "            }\n" +
            "        },\n" +
            "        {\n" +
            "            \"landscape\": \"com.yowindow.sky\",\n" +
            "\t\t     \"demo\": \"true\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:2643743\",\n" +
            "                \"name\": \"London\",\n" +
            "                \"path\": \"2635167/6269131/2643743\",\n" +
            "                \"latitude\": \"51.51\",\n" +
            "                \"longitude\": \"-0.13\",\n" +
            "                \"e_time_zone\": \"0:00\",\n" +
            "                \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
            "                \"icao\": \"EGWU\",\n" +
            "                \"e_digest\": \"6d5c97e2dbc14ce8d2ded40d15f923c3_0:00\"\n" +
            "            }\n" +
            "       }\n" +
            "\t    ]\n" +
            "       }";

    /**
     * Infos already in LocationInfoCollection are updated in place by readJson; only infos not yet
     * in the collection are added, and only when readJson reports success.
     */
    private void readLocationInfos() throws JSONException {
        JSONArray infosArray = rs.lib.json.JsonUtil.getArray(myJson, "locations/location");
        if (infosArray == null) {
            infosArray = new JSONObject(defaultLocationInfosNodeString).getJSONArray("location");
        }
        boolean oxfordFound = false;
        for (int i = 0; i < infosArray.length(); i++) {
            JSONObject infoJs = infosArray.getJSONObject(i);
            // The id is normalized before comparison and lookup, so stored ids in another form
            // still match existing collection entries.
            JSONObject info_server_js = rs.lib.json.JsonUtil.getJson(infoJs, "server", false);
            String locationId = LocationUtil.normalizeId(rs.lib.json.JsonUtil.getAttribute(info_server_js, "id"));

            // Oxford location must always be present
            if (rs.lib.util.RsUtil.equal(locationId, "gn:2640729")) oxfordFound = true;

            LocationInfo info = LocationInfoCollection.geti().get(locationId);
            boolean unexpectedNew = false;
            // A new LocationInfo is created for ids the collection does not know yet.
            if (info == null) {
                info = new LocationInfo(null);
                unexpectedNew = true;
            }

            boolean value = info.readJson(infoJs);
            if (unexpectedNew){
                if (value) {
                    LocationInfoCollection.geti().put(info);
                }
            }
        }

        // Ensures the collection always holds this entry; a failure to read the built-in text is
        // treated as fatal rather than logged.
        if (!oxfordFound) {
            JSONObject infoJs = new JSONObject(oxfordLocationInfoNodeString);
            LocationInfo info = new LocationInfo(null);
            boolean value = info.readJson(infoJs);

            if (!value) {
                throw new RuntimeException("oxford data are broken");
            }

            LocationInfoCollection.geti().put(info);
        }
    }


    /**
     * Rebuilds the "locations" node from only the ids the model uses, so infos collected but no
     * longer used are dropped from the saved file.
     */
    private void writeLocationInfos() throws JSONException {

        HostModel model = Host.geti().getModel();

        rs.lib.json.JsonUtil.deleteNode(myJson, "locations");
        JSONObject infosJs = new JSONObject();
        myJson.put("locations", infosJs);

        JSONArray infoArrJs = new JSONArray();
        infosJs.put("location", infoArrJs);


        ArrayList<String> locationIds = model.collectUsedLocationIds();
        Set<String> collectedIds = LocationInfoCollection.geti().cloneCollectedIds();
        // What remains are ids that are collected but unused; for example collected {A, B, C} with
        // used [A, C] leaves {B}, and only B's picture landscape is deleted.
        collectedIds.removeAll(locationIds);

        for (String id: collectedIds) {
            deletePictureLandscapeIfHave(id);
        }


        // The home id, when set, must be among the used ids and must have an info, otherwise
        // saving throws.
        String homeId = model.getLocationManager().getHomeId();
        boolean homeFound = false;
        for (String locationId: locationIds) {

            LocationInfo info = LocationInfoCollection.geti().get(locationId);

            if (rs.lib.util.RsUtil.equal(homeId, locationId)) {
                homeFound = true;
                if (info == null) throw new RuntimeException("no info for home id=" + homeId);
            }

            // A missing info for a non-home id is logged and skipped, so that location disappears
            // from the saved document.
            if (info == null) {
                D.severe("writeLocationInfos(), LocationInfo missing, id=" + locationId);
                continue;
            }
            JSONObject infoJs = new JSONObject();
            info.writeJson(infoJs);

            infoArrJs.put(infoJs);
        }

        // A null home id skips this check, so a model with no home can still be written.
        if (homeId != null) {
            if (!homeFound) {
                throw new RuntimeException("home id was not collected");
            }
        }
    }

    /**
     * The id comes from the collection's own id set, so an info is expected to exist; only
     * landscapes whose id starts with "picture." are deleted and then cleared from the info.
     */
    private void deletePictureLandscapeIfHave(String id) {
        LocationInfo info = LocationInfoCollection.geti().get(id);
        String landscapeId = info.getLandscape();
        if (landscapeId != null && landscapeId.startsWith("picture.")) {
            HostModel.deletePictureLandscape(landscapeId);
            info.setLandscape(null);
        }
    }



    /**
     * Default favorites parsed when myJson has no favoriteLocations node; org.json accepts the
     * unquoted keys in this text.
     */
    private static final String defaultFavoriteLocationsNodeString =
            "\t\t    {\t\t      location: [ \t\t\t\t{id:\"gn:3067696\"},\n" +
            "\t\t\t\t{id:\"gn:5128581\"},\n" +
            "\t\t\t\t{id:\"gn:2775220\"},\n" +
                    "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                    "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                    "\t\t      \t{ id:\"gn:2643743\"}\n" +
            "\t\t\t\t]\n" +
            "\t\t    }";

    /**
     * homeLocationConfirmed becomes true only when the location manager has a home id after
     * reading.
     */
    private void readLocationManager() throws JSONException {
        HostModel model = Host.geti().getModel();

        LocationManager l = model.getLocationManager();
        JSONObject favLocationsJs = (JSONObject) rs.lib.json.JsonUtil.getChild(myJson, "favoriteLocations");
        if (favLocationsJs == null) {
            favLocationsJs = new JSONObject(defaultFavoriteLocationsNodeString);
        }
        l.readJson(favLocationsJs);
        l.getHomeId();
        model.homeLocationConfirmed = l.getHomeId() != null;
    }

    /**
     * The node is deleted and recreated so entries removed from the location manager do not
     * survive in the saved file.
     */
    private void writeLocationManager() throws JSONException {
        HostModel model = Host.geti().getModel();
        LocationManager l = model.getLocationManager();
        rs.lib.json.JsonUtil.deleteNode(myJson, "favoriteLocations");

        JSONObject favLocJs = new JSONObject();
        myJson.put("favoriteLocations", favLocJs);

        l.writeJson(favLocJs);


    }


    /**
     * Favorites are cleared and refilled from the native landscapes each load; the "primary"
     * attribute chooses the default, falling back to the village landscape when it is absent.
     */
    private void readFavoriteLandscapes() {
        FavoriteLandscapes favLans = Host.geti().getModel().getFavoriteLandscapes();
        favLans.clear();

        addNativeLandscapes();

        JSONObject landscapesJs = (JSONObject) rs.lib.json.JsonUtil.getChild(geti().getJson(), "landscapes");
        String defaultId = rs.lib.json.JsonUtil.getAttribute(landscapesJs, "primary", "com.yowindow.village");

        favLans.setDefaultId(defaultId);
        favLans.apply();

    }


    /**
     * Each native item is registered in LandscapeInfoCollection and added to favorites; items for
     * which createInfo returns null are skipped.
     */
    private void addNativeLandscapes() {
        FavoriteLandscapes favLans = Host.geti().getModel().getFavoriteLandscapes();
        for (NativeLandscapes.Item item : NativeLandscapes.ALL) {
            LandscapeInfo info = NativeLandscapes.createInfo("landscape", item);
            if (info == null) continue;
            LandscapeInfoCollection.geti().put(info);
            favLans.add(info.getId());
        }
    }

    /**
     * Without a "widgets" node the WidgetInfos are left as they are.
     */
    private void readWidgetInfos () throws JSONException {
        WidgetInfos wis = Host.geti().getModel().getWidgetInfos();

        JSONObject widgetsJs = (JSONObject) rs.lib.json.JsonUtil.getChild(myJson, "widgets");
        if (widgetsJs != null){
            wis.readJson(widgetsJs);
        }

    }

    /**
     * The node is deleted and recreated so the saved widgets match the model exactly.
     */
    private void writeWidgetInfos () throws JSONException {

        WidgetInfos wis = Host.geti().getModel().getWidgetInfos();
        rs.lib.json.JsonUtil.deleteNode(myJson, "widgets");
        JSONObject wisJs = new JSONObject();
        myJson.put("widgets", wisJs);


        wis.writeJson(wisJs);

    }


    /**
     * The id comes from the stored "selected" attribute, else from the system locale; an id
     * UnitManager does not know is logged and replaced with "us", e.g. a stored unknown id ends
     * with "us" selected.
     */
    private void readUnitSystem() throws JSONException {
        String unitSystemId = null;

        JSONObject unitSystemNode = rs.lib.json.JsonUtil.getJson(myJson, "unitSystem");
        if (unitSystemNode != null) unitSystemId = rs.lib.json.JsonUtil.getAttribute(unitSystemNode, "selected");
        if (unitSystemId == null) {
            unitSystemId = rs.lib.unit.UnitManager.geti().detectUnitSystemIdForSystemLocale();
        }

        rs.lib.unit.UnitSystem u = rs.lib.unit.UnitManager.geti().getUnitSystem(unitSystemId);
        if (u == null) {
            rs.lib.D.severe("Unexpected unit system, id=" + unitSystemId);
            unitSystemId = "us";
            u = rs.lib.unit.UnitManager.geti().getUnitSystem(unitSystemId);
        }

        // The custom system's settings are read from the "customUnitSystem" child and applied
        // before it is selected; if that child is missing, the custom system is selected with its
        // current settings.
        if (rs.lib.util.RsUtil.equal(unitSystemId, "custom")) {
            JSONObject customUnitSystemJs = rs.lib.json.JsonUtil.getJson(unitSystemNode, "customUnitSystem");
            if (customUnitSystemJs == null) {
                rs.lib.D.severe("customUnitSystem node missing");
            } else {
                u.read(customUnitSystemJs);
                u.apply();
            }
        }


        rs.lib.unit.UnitManager.geti().selectUnitSystem(unitSystemId);

    }

    /**
     * Writes the id of the currently selected unit system; the custom settings go into a
     * "customUnitSystem" child that is created if absent.
     */
    private void writeUnitSystem () throws JSONException {
        JSONObject unitSystemJs = rs.lib.json.JsonUtil.requestEmptyNode(myJson, "unitSystem");
        rs.lib.unit.UnitSystem u = rs.lib.unit.UnitManager.geti().getUnitSystem();
        String id = u.getId();
        rs.lib.json.JsonUtil.setAttribute(unitSystemJs, "selected", id);
        if (id == "custom"){
            u.write(rs.lib.json.JsonUtil.getJson(unitSystemJs, "customUnitSystem", true));
        }

    }


    /**
     * Returns the whole current document as formatted text.
     */
    @Override
    public String toString() {
        return rs.lib.json.JsonUtil.format(myJson);
    }



    /**
     * The first call creates the instance; every later call returns the same one.
     */
    static public Options geti () {
        if (ourInstance == null) {
            ourInstance = new Options();
        }

        return ourInstance;
    }
}
