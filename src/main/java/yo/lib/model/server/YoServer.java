/*
 * Holds the process-wide server address and request parameters as a singleton that instantiate
 * creates once and geti returns, null before that. It also derives a short server name and the
 * script URL, and turns an "error" node in a JSON response into an Exception.
 */
package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.IndexedArray;
import rs.lib.json.JsonUtil;

public class YoServer {
	private static final String TEST_SERVER_URL = "http://he2.skyview.example";
	public String locationServerUrl;
	public int version = 0;
	private static YoServer ourInstance;
	private String myServerUrl;
	private IndexedArray myParams;
	private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";

	public static YoServer instantiate (String serviceUrl) {
		// A second call throws Error, so instantiate must run exactly once.
		if (ourInstance != null) throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		ourInstance = new YoServer(serviceUrl);
		return ourInstance;
	}

	public YoServer (String serviceUrl) {
		// A null service URL falls back to the built-in test server address.
		if (serviceUrl == null) serviceUrl = TEST_SERVER_URL;
		myServerUrl = serviceUrl;
		myParams = new IndexedArray();
	}
	public static Exception findServerSideError(JSONObject response) {
		Exception ret = null;
		if (response.has("error")) {
			JSONObject error = JsonUtil.getJson(response, "error");
			// The message comes from the "$t" attribute and the id from "id", giving text such as
			// "id=42, message".
			String message  = JsonUtil.getAttribute(error, "$t");
			String id = JsonUtil.getAttribute(error, "id");
			ret = new Exception("id="+id+", "+message);
		}
		return ret;
	}
	public String getServerUrl () {
		return myServerUrl;
	}

	public void setServerUrl (String url) {
		myServerUrl = url;
	}
	/**
	 * Cuts the URL at the fixed domain suffix, then drops the leading scheme, leaving just the
	 * host label in front of that suffix.
	 */
	public String getServerName() {
		String ret = myServerUrl;
		int dom = ret.indexOf(".skyview.example");
		if (dom != -1)ret = ret.substring(0, dom);
		int http = ret.indexOf("http://");
		if (http != -1)ret = ret.substring("http://".length());
	
		return ret;
	}

	public String getServerScriptUrl () {
		return myServerUrl + SCRIPT_PATH;
	}

	public IndexedArray getParams () {
		return myParams;
	}

	static public YoServer geti () {
		return ourInstance;
	}
}
