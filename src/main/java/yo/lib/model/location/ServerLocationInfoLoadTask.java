/*
 * Builds a "world" request URL from a ServerLocationInfoRequest and the shared YoServer settings,
 * then lets XmlLoadTask download and parse the XML reply. When parsing completes, the reply is
 * checked for a server error element, a missing "l" node or a missing id, and any of these ends
 * the task through errorFinish. On finish, the "l" node is merged into the shared
 * LocationInfoCollection: an existing entry is refreshed in place, otherwise a new LocationInfo is
 * created and stored. getInfo returns the merged entry, or the cached one when no load was needed.
 */
package yo.lib.model.location;

import android.net.Uri;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.lib.D;
import rs.lib.IndexedArray;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtil;
import rs.lib.xml.XmlLoadTask;
import rs.lib.xml.XmlUtil;

import yo.lib.model.server.YoServer;

public class ServerLocationInfoLoadTask extends XmlLoadTask {
	private LocationInfo myInfo;
	private ServerLocationInfoRequest myRequest;

	public ServerLocationInfoLoadTask(ServerLocationInfoRequest request) {
		super(null);
		myRequest = request;
		setLabel("Loading location details...");
	}

	@Override
	protected void doStart() {
		// The URL is built at start rather than in the constructor, so it uses the server version,
		// params and locale current at that moment.
		myUrlString = createUrlRequest(myRequest);
		if (D.TRACE_DOWNLOAD_URLS) D.p("ServerLocationInfoLoadTask.doStart(), url=" + myUrlString);
		super.doStart();
	}


	@Override
	protected void doDomComplete(Document dom) {
		// Validation runs before done(), so doFinish only goes on to parse replies that have an
		// "l" node.
		Exception err = findServerSideError(dom.getDocumentElement());
		if(err == null) {
			
			String id = XmlUtil.getAttribute((Element) XmlUtil.getChild(getDom().getDocumentElement(), "l", false), "id");
			id = LocationUtil.normalizeId(id);
			if(id == null) {
				err = new Exception("id missing in location info response");
			}
		}
		if(err != null) {
			errorFinish(err);
			return;
		}
		done();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// With myIsNeed false, nothing was downloaded, and the result is whatever the collection
		// already holds under the request id.
		if(!myIsNeed) {
			// get from cached collection
			String id = myRequest.getId();
			myInfo = LocationInfoCollection.geti().get(id);
			return;
		}
		if(myIsCancelled || myError != null) return;
		Element locationNode = XmlUtil.getChild(getDom().getDocumentElement(), "l", false);
		String id = XmlUtil.getAttribute(locationNode, "id");
		id = LocationUtil.normalizeId(id);
		
		if (id == null) throw new RuntimeException("id is null, url=" + myUrlString + "\nlocationNode...\n" + XmlUtil.format(locationNode));
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// A known location is updated in place so objects already holding this LocationInfo see
		// the new server data; the change is marked as affecting everything before apply.
		if (info != null) {
			info.getServerInfo().readServerNode(locationNode);
			info.requestDelta().all = true;
			info.apply(); 
		}
		else {
			// new info
			ServerLocationInfo si = new ServerLocationInfo(locationNode);
			info = new LocationInfo(si);
			LocationInfoCollection.geti().put(info);
		}
		myInfo = info;
	}

	private static String createUrlRequest(ServerLocationInfoRequest request) {
		YoServer server = YoServer.geti();
		StringBuilder sb = new StringBuilder();
		sb.append(server.getServerScriptUrl()).append("?").append("request=world");
        
        // Version rules: 0 sends no version parameter, below 2 also asks for detail=full, and 2 or
        // more adds lang; for example version 1 yields "&version=1&detail=full" and no lang.
        int version = YoServer.geti().version;
        if (version != 0) sb.append("&version=" + version);

		if (version < 2) sb.append("&detail=full");

        // An id takes precedence over coordinates; with neither, only a severe log is written and
        // the request goes out without a location.
        if(request.getId() != null) {
			String eid = Uri.encode(request.getId());
			sb.append("&id=").append(eid);
		}
		else if(request.haveCoordinates()) {
			sb.append("&lat=").append(request.getLatitude()).append("&lon=").append(request.getLongitude());
		}
		else{
			D.severe("poor ServerLocationInfoRequest");
		}
		if(request.isForceUpdate()) {
			// A fresh no_cache value makes each forced request URL distinct, so cached replies are
			// not reused.
			String nc = StringUtil.generateNoCacheString();
			sb.append("&no_cache=").append(nc);
		}
		IndexedArray params = server.getParams();
		// Every server-wide parameter is appended as is, with no URL encoding.
		for(Object key : params.getKeys()) {
			sb.append("&").append(key).append("=").append(params.getItem(key));
		}
		
		if (version >= 2) {
			String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
			if (lang != null) sb.append("&lang=" + lang);
		}
		
		return sb.toString();
	}


	/**
	 * Checks in order: a null root, then any "error" element (its id is included when the root
	 * carries one), then a missing "l" child; returns null when none applies.
	 */
	private Exception findServerSideError(Element domRoot) {
		Exception res = null;
		if(domRoot == null) {
			res = new Exception("domRoot is null");
		}
		else if (domRoot.getElementsByTagName("error").getLength() != 0) {
			String errId  = XmlUtil.getAttribute(domRoot, "error", "id");
			if(errId != null) {
				String errText = domRoot.getElementsByTagName("error").item(0).getTextContent();
				res = new Exception("id=" + errId + ", " + errText);
			}
			else{
				String errText = domRoot.getElementsByTagName("error").item(0).getTextContent();
				res = new Exception(errText);
			}
		}
		else {
			Element locationNode = XmlUtil.getChild(domRoot, "l", false);
			if(locationNode == null) res = new Exception("l node missing");			
		}
		return res;
	}

	public LocationInfo getInfo() {
		return myInfo;
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}

	
}
