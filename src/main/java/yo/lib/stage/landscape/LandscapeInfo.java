/*
 * Describes one landscape: its identity, type, file locations, horizon and sky settings, and the
 * pivot and undisclosed size for each orientation, read from and written to JSON. Setters that
 * change observed fields collect a LandscapeInfoDelta through requestDelta and invalidate a
 * deferred action. When that action runs, the validate runnable hands the pending delta to
 * onChange listeners as one change event. Many accessors are synchronized on the instance, the
 * same lock the validate runnable takes, so field reads and the delta swap do not interleave.
 */
package yo.lib.stage.landscape;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonData;
import rs.lib.json.JsonUtil;
import rs.lib.pixi.Point;
import rs.lib.pixi.Size;
import rs.lib.thread.DeferredAction;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

public class LandscapeInfo {
	public static final String TYPE_PICTURE = "picture";
	public static final String TYPE_PLUGIN = "plugin";
	public static final String NATIVE_ID_PREFIX = "com.yowindow.";
	public static final String PHOTO_FILE_NAME = "photo.jpg";
	public static final String ZIP_FILE_EXTENTION = "yla";
	public static final String JSON_FILE_EXTENTION = "ywlj";
	public static final String THUMBNAIL_FILE_SUFFIX = ".thumbnail";
    public static final String MASK_FILE_NAME = "mask.png";
    public static final String PICTURE_ID_PREFIX = "picture.";
    public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WIDTH = "width";
    
	/**
	 * Runs under the instance lock and detaches the pending delta before dispatching. Listeners
	 * that change the info during dispatch therefore start a new delta instead of editing the one
	 * being delivered. With no pending delta it does nothing.
	 */
	private Runnable validate = new Runnable() {
		public void run() {
			synchronized(LandscapeInfo.this) {
				if(myDelta != null) {
					LandscapeInfoDelta delta = myDelta;
					myDelta = null;
					DeltaEvent e = new DeltaEvent("change", delta);
					onChange.dispatch(e);
				}
			}
		}
	};

	private String myId = null;
	private String myType = null;
	private String myName = null;
	private String myUrl = null;
	private String myDirUrl = null;
    private String myPhotoPath = null;
    private String myMaskPath = null;
	/**
	 * -1 means not set; writeJson then omits it and isHorizonLevelSet reports false.
	 */
	private int myHorizonLevel = -1;
	/**
	 * Holds -1 when the JSON has no hudConflictLevel; writeJson does not write it.
	 */
	private int myHudConflictLevel = -1;
    private int myWidth = -1;
    private int myHeight = -1;
    private boolean myWantSky = true;
    private boolean myIsComplete = false; 
    /**
     * Pending change record shared by the setters until validate dispatches it; null when nothing
     * has changed since the last dispatch.
     */
    private LandscapeInfoDelta myDelta = null;
    private Class<Landscape> myClass;
    private Range mySkyLevelRange;
    private boolean myHasSky = true;
    public Signal onChange = new Signal();
    private JsonData myOptions = new JsonData();
    /**
     * Wraps the validate runnable: requestDelta invalidates it and apply calls its apply.
     */
    private DeferredAction myValidateAction = new DeferredAction(validate, "Landscape.validate()");
    private Range myPortraitXRange;
    private String myDescription;
    private String myPhotoSource;

	/**
	 * Thrown by readJson when the required id or type attribute is absent.
	 */
	public static class LandscapeFormatException extends RuntimeException {
	    public LandscapeFormatException (String message) {
	        super (message);
	    }
	}	
	
	/**
	 * Holds a pivot point and an undisclosed size; LandscapeInfo keeps one instance for portrait
	 * and one for landscape.
	 */
	public static class OrientationInfo implements Cloneable {
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		
		/**
		 * Object.clone is shallow, so the copy shares the same Point and Size objects. The null
		 * return only covers the checked exception, which Cloneable rules out here.
		 */
		public OrientationInfo copy() {
			try {
				return (OrientationInfo)clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		public Point getPivot() {
			return myPivot;
		}
		public void setPivot(Point pivot) {
			myPivot = pivot;
		}
		@Override
		public String toString() {
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", (float)myPivot.x, (float)myPivot.y);
		}
		private Point myPivot;
		
		public Size getUndisclosedSize() {
			return myUndisclosedSize;
		}
		
		public void setUndisclosedSize(Size undisclosedSize) {
			myUndisclosedSize = undisclosedSize;
		}

		private Size myUndisclosedSize;

		/**
		 * Two records are equal when pivot x and y and undisclosed width and height all match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof OrientationInfo) {
				OrientationInfo info = (OrientationInfo) obj;
				
				if (this == obj) {
					return true;
				}
				
				return myPivot.x == info.myPivot.x && myPivot.y == info.myPivot.y && myUndisclosedSize.height == info.myUndisclosedSize.height && myUndisclosedSize.width == info.myUndisclosedSize.width;
			}
            return false;
        }
		
	}

	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;

	public void saveJson(File file) throws IOException {
		JSONObject rootJson = new JSONObject();
		writeJson(rootJson);
		JsonUtil.save(file, rootJson);
	}
	
	public void saveJson(OutputStream outputStream) {
		JSONObject rootJson = new JSONObject();
		writeJson(rootJson);
		JsonUtil.save(outputStream, rootJson);
	}

	/**
	 * Reads the info from an open stream such as a zip entry. dirUrl is set to the given path
	 * after readJson, replacing any url attribute from the JSON.
	 */
	public static LandscapeInfo loadJson(String path, InputStream inputStream) throws IOException, JSONException {
		JSONObject rootJson = JsonUtil.load(inputStream);
		LandscapeInfo result = new LandscapeInfo();
		result.readJson(rootJson);
		result.myDirUrl = path;
		return result;
	}
	
	public static LandscapeInfo loadJson(File file) throws IOException, JSONException {
		JSONObject rootJson = JsonUtil.load(file);
		LandscapeInfo result = new LandscapeInfo();
		result.readJson(rootJson);
		// Here the directory url is the file's parent directory, as in the file task.
		result.myDirUrl = file.getParent();
		return result;
	}

	public String serializeToString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		return JsonUtil.format(json);
	}
	
	/**
	 * Parse errors are logged and leave the info unchanged. A well-formed string goes through
	 * readJson, which can still throw LandscapeFormatException.
	 */
	public void deserialize(String string) {
		JSONObject json = null;
		try {
			json = new JSONObject(string);
		} catch (JSONException e) {
			D.severe(e);
			return;
		}
		readJson(json);
	}

	public String getDescription() {
		return myDescription;
	}
	
	public String getPhotoSource() {
		return myPhotoSource;
	}
	
	/**
	 * The JSON url attribute holds the directory url, not myUrl. horizonLevel is written only when
	 * set, and width, height, hudConflictLevel and skyLevelRange are not written.
	 */
	public synchronized void writeJson(JSONObject json) {
		JsonUtil.setAttribute(json, "id", myId);
		JsonUtil.setAttribute(json, "type", myType);
		JsonUtil.setAttribute(json, "name", myName);
		JsonUtil.setAttribute(json, "url", myDirUrl);
		JsonUtil.setAttribute(json, "photo", myPhotoPath);
		JsonUtil.setAttribute(json, "mask", myMaskPath);
		JsonUtil.setAttribute(json, "photoSource", myPhotoSource);
		JsonUtil.setAttribute(json, "description", myDescription);
		JsonUtil.setAttribute(json, "hasSky", myHasSky);
		if(myPortraitXRange != null) {
			JSONObject node = JsonUtil.requestEmptyNode(json, "portraitXRange");
			JsonUtil.setAttribute(node, "min", myPortraitXRange.getStart());
			JsonUtil.setAttribute(node, "max", myPortraitXRange.getEnd());
		}
		if(myHorizonLevel != -1) JsonUtil.setAttribute(json, "horizonLevel", myHorizonLevel);
		writePortraitAndLandscapeJson(json);
	}
	
	/**
	 * A null object is ignored. A missing id or type throws before the other fields are assigned.
	 * Description and photo source default to empty strings, hasSky defaults to true, and levels
	 * and sizes default to -1. The method ends with requestDelta, so listeners see the reload as
	 * one change.
	 */
	public synchronized void readJson(JSONObject json) {
		if(json == null) return;
		myIsComplete = true;
		String id = JsonUtil.getAttribute(json, "id");
		if(id == null) throw new LandscapeFormatException("no_id");
		String type = JsonUtil.getAttribute(json, "type");
		if(type == null) throw new LandscapeFormatException("no_type");
		String name = JsonUtil.getAttribute(json, "name");
		String description = JsonUtil.getAttribute(json, "description");
		myDescription = description == null ? "" : description;
		String photoSource = JsonUtil.getAttribute(json, "photoSource");
		myPhotoSource = photoSource == null ? "" : photoSource;
		
		myName = name;
		myId = id;
		myType = type;
		myHasSky = JsonUtil.getBoolean(json, "hasSky", true);
		myDirUrl = JsonUtil.getAttribute(json, "url");
		myPhotoPath = JsonUtil.getAttribute(json, "photo");
		myMaskPath = JsonUtil.getAttribute(json, "mask");
		myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
		myHudConflictLevel =  JsonUtil.getInt(json, "hudConflictLevel", -1);
		myWidth = JsonUtil.getInt(json, KEY_WIDTH, -1);
		myHeight = JsonUtil.getInt(json, KEY_HEIGHT, -1);
		mySkyLevelRange = parseRange(JsonUtil.getJson(json, "skyLevelRange"));
		myPortraitXRange = parseRange(JsonUtil.getJson(json, "portraitXRange"));
		myIsComplete = true;
		parseLandscapeAndPortrait(json);
        requestDelta();
	}
	
	public synchronized String getId() {
		return myId;
	}
	public synchronized void setId(String id) {
		// Only a real change requests a delta; setting the same value again raises no event.
		if(!RsUtil.equal(myId, id)) {
			myId = id;
			requestDelta();
		}
	}
	public synchronized String getType() {
		return myType;
	}
	public synchronized void setType(String type) {
		if(!RsUtil.equal(myType, type)) {
			myType = type;
			requestDelta();
		}
	}
	public synchronized String getName() {
		return myName;
	}
	public synchronized void setName(String name) {
		if(!RsUtil.equal(myName, name)) {
			myName = name;
			requestDelta();
		}
	}
	
	public synchronized Class<Landscape>  getLandscapeClass() {
		return myClass;
	}
	
	/**
	 * Unlike the id, type and name setters, this requests a delta even when the class is
	 * unchanged.
	 */
	public synchronized void setLandscapeClass (Class<Landscape> c) {
		myClass = c;
		requestDelta();
	}
	
	public synchronized void setWantSky(boolean want) {
		myWantSky = want;
	}
	
	public synchronized boolean wantSky() {
		return myWantSky;
	}
	
	public synchronized int getWidth() {
		return myWidth;
	}

	public synchronized void setWidth(int width) {
		if(myWidth != width) {
			myWidth = width;
			requestDelta();
		}
	}

	public synchronized int getHeight() {
		return myHeight;
	}
	
	public synchronized void setHeight(int height) {
		if(myHeight != height) {
			myHeight = height;
			requestDelta();
		}
	}
	
	public synchronized Range getSkyLevelRange() {
		return mySkyLevelRange;
	}
	
	/**
	 * Requests no delta, so onChange listeners are not told of this change.
	 */
	public synchronized void setPortraitXRange(Range range) {
		myPortraitXRange = range;
	}
	
	public synchronized Range getPortraitXRange() {
		return myPortraitXRange;
	}
	
	public synchronized JsonData getOptions() {
		return myOptions;
	}

	public synchronized void setPhotoPath(String photoPath) {
		myPhotoPath = photoPath;
	}
	
	public synchronized void setMaskPath(String maskPath) {
		myMaskPath = maskPath;
	}
	
	public void setUrl(String url) {
		myUrl = url;
	}
	
	public String getUrl() {
		return myUrl;
	}
	
	public synchronized void setDirUrl(String dirUrl) {
		myDirUrl = dirUrl;
	}

	public synchronized String getDirUrl() {
		return myDirUrl;
	}

	/**
	 * Joins the directory url and photo path with '/'; for example, dir /lands/a and photo
	 * photo.jpg give /lands/a/photo.jpg. Returns null when no photo path is set.
	 */
	public synchronized String getPhotoUrl() {
		return myPhotoPath == null ? null : myDirUrl + "/" + myPhotoPath;
	}

	public synchronized String getMaskUrl() {
		return myMaskPath == null ? null : myDirUrl + "/" + myMaskPath;
	}

	/**
	 * Always requests a delta, even for an unchanged level, and sets the delta's horizonLevel
	 * flag.
	 */
	public synchronized void setHorizonLevel(int level) {
		myHorizonLevel = level;
		LandscapeInfoDelta d = requestDelta();
		d.horizonLevel = true;
	}
	
	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}
	
	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}
	
	/**
	 * Returns null when the node is absent or when either min or max is NaN, so a partial range
	 * counts as no range.
	 */
	private synchronized Range parseRange(JSONObject itemJson) {
		if(itemJson == null) return null;
		float min = JsonUtil.getFloat(itemJson, "min");
		float max = JsonUtil.getFloat(itemJson, "max");
		if(Float.isNaN(min) || Float.isNaN(max)) return null;
		return new Range(min, max);
	}
	
	/**
	 * Passes the call to the deferred validate action, through which pending deltas reach
	 * onChange.
	 */
	public synchronized void apply() {
		myValidateAction.apply();
	}

	public boolean isHorizonLevelSet() {
		return myHorizonLevel != -1;
	}
	/**
	 * Drops both orientation records, so writeJson then writes neither a portrait nor a landscape
	 * node.
	 */
	public void resetDisplayModeParams() {
		myLandscapeInfo = null;
		myPortraitInfo = null;
	}

	public void setDescription(String value) {
		myDescription = value;
	}
	
	public void setPhotoSource(String value) {
		myPhotoSource = value;
	}
	
	public void setHasSky(boolean value) {
		myHasSky = value;
	}
	
	public boolean hasSky() {
		return myHasSky;
	}
	
	/**
	 * Hex form of the current time in milliseconds since the epoch.
	 */
	public static String generateUid() {
		return StringUtil.hex(new Date().getTime());
	}
	
	/**
	 * Creates a delta only when none is pending, so several changes before the next validate merge
	 * into one object. Each call invalidates the deferred action again.
	 */
	public synchronized LandscapeInfoDelta requestDelta() {
		if(myDelta == null) {
			myDelta = new LandscapeInfoDelta();
		}
		myValidateAction.invalidate();
		return myDelta;
	}
	
	@Override
	public synchronized String toString() {
		return "id: " + myId + "\nname: " + myName + "\ntype: " + myType;
	}

    /**
     * Writes nested pivot x/y and undisclosedSize width/height nodes under the given key, the
     * layout parseOrientationInfo reads back. params must have both a pivot and a size.
     */
    private void writeDisplayModeParamsJson(OrientationInfo params, JSONObject parent, String name) {
        JSONObject json = JsonUtil.requestEmptyNode(parent, name);
        JSONObject node = JsonUtil.requestEmptyNode(json, "pivot");
        JsonUtil.setAttribute(node, "x", params.getPivot().x);
        JsonUtil.setAttribute(node, "y", params.getPivot().y);
        node = JsonUtil.requestEmptyNode(json, "undisclosedSize");
        JsonUtil.setAttribute(node, "width", params.getUndisclosedSize().width);
        JsonUtil.setAttribute(node, "height", params.getUndisclosedSize().height);
    }

    private void writePortraitAndLandscapeJson(JSONObject json) {
    	OrientationInfo orientationInfo = getLandscapeInfo();
    	if(orientationInfo != null) {
    		writeDisplayModeParamsJson(orientationInfo, json, "landscape");
    	}
    	orientationInfo = getPortraitInfo();
    	if(orientationInfo != null) {
    		writeDisplayModeParamsJson(orientationInfo, json, "portrait");
    	}
    }

    /**
     * Returns null when the key is absent. Pivot coordinates are read with getInt and the size
     * with getFloat.
     */
    private OrientationInfo parseOrientationInfo(JSONObject root, String key) {
    	OrientationInfo info = null;
    	JSONObject node = JsonUtil.getJson(root, key);
    	if (node != null) {
    		JSONObject json = JsonUtil.getJson(node, "pivot");
    		info = new OrientationInfo();
    		info.setPivot(new Point(JsonUtil.getInt(json, "x"), JsonUtil.getInt(json, "y")));
    		json = JsonUtil.getJson(node, KEY_UNDISCLOSED_SIZE);
    		Size size = new Size();
    		size.width = JsonUtil.getFloat(json, KEY_WIDTH);
    		size.height = JsonUtil.getFloat(json, KEY_HEIGHT);
    		info.setUndisclosedSize(size);
        }
    	return info;
    }

    /**
     * Replaces both orientation records; an orientation missing from the JSON becomes null.
     */
    private void parseLandscapeAndPortrait(JSONObject root) {
    	myPortraitInfo = parseOrientationInfo(root, "portrait");
    	myLandscapeInfo = parseOrientationInfo(root, "landscape");
    }

    public OrientationInfo getPortraitInfo() {
        return myPortraitInfo;
    }

    public OrientationInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }
    
	public void setPortraitInfo(OrientationInfo value) {
		myPortraitInfo = value;
	}
	
	public void setLandscapeInfo(OrientationInfo value) {
		myLandscapeInfo = value;
	}
}
