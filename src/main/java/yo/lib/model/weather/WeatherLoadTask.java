package yo.lib.model.weather;

import java.io.IOException;
import java.util.Map;

import android.net.Uri;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.IndexedArray;
import rs.lib.RsSystemContext;
import rs.lib.net.URLLoader;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtil;

import yo.lib.model.server.YoServer;

/**
 * Loads the weather of one request from the server as JSON, unless the cache still holds it within
 * its expiry and the request neither ignores the local cache nor is forced. It must be started on
 * the main thread and finishes there; WeatherManager then writes the answer, or the error, into
 * the cache. An error that the server answers with fails the task.
 */
public class WeatherLoadTask extends Task {
	private WeatherRequest myRequest;
	private boolean myIsForce = false;
	private boolean myIsLoading = false;
	private String myUrl;
	private JSONObject myJson;
	private volatile Call myCall;

	public WeatherLoadTask(WeatherRequest request) {
		myRequest = request;
		myName = "WeatherLoadTask " + request.requestId + "/" + request.locationId;
		setLabel("Loading weather...");
	}

	/**
	 * A forced load asks the server not to answer from its own cache (no_cache).
	 */
	public void setForce(boolean value) {
		myIsForce = value;
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	/**
	 * The server's answer; null while loading, after a network failure or when the cache answered.
	 */
	public JSONObject getJson() {
		return myJson;
	}

	public String getUrl() {
		return myUrl;
	}

	@Override
	protected void doStart() {
		if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		WeatherManager manager = WeatherManager.geti();
		if (!myIsForce && !myRequest.isIgnoreLocalCache() && !manager.needWeatherUpdate(myRequest.locationId, myRequest.requestId)) {
			// answered from the cache
			done();
			return;
		}
		if (myIsForce) {
			myRequest.params.put("no_cache", StringUtil.generateNoCacheString());
		}
		else {
			myRequest.params.remove("no_cache");
		}
		myUrl = createUrl();
		if (D.TRACE_DOWNLOAD_URLS) D.p("WeatherLoadTask.doStart(), url=" + myUrl);
		myIsLoading = true;
		manager.onTaskLaunch(this);
		if (myIsFinished) return;

		final Call call = URLLoader.getOurClient().newCall(new Request.Builder().url(myUrl).build());
		myCall = call;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				Exception error = null;
				try {
					json = load(call);
				} catch (Exception e) {
					error = e;
				}
				final JSONObject finalJson = json;
				final Exception finalError = error;
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						onLoadFinish(finalJson, finalError);
					}
				});
			}
		}).start();
	}

	private String createUrl() {
		YoServer server = YoServer.geti();
		StringBuilder sb = new StringBuilder();
		sb.append(server.getServerScriptUrl()).append("?request=").append(myRequest.requestId);
		sb.append("&location=").append(Uri.encode(myRequest.locationId));
		// current weather without a provider of the location's own comes from the program's (MetarCurrentWeather)
		String providerId = myRequest.providerId;
		if (providerId == null && "current".equals(myRequest.requestId)) providerId = WeatherManager.geti().getCurrentProviderId();
		if (providerId != null) sb.append("&provider=").append(Uri.encode(providerId));
		if (myRequest.stationId != null) sb.append("&station=").append(Uri.encode(myRequest.stationId));
		for (Map.Entry<String, String> param : myRequest.params.entrySet()) {
			sb.append("&").append(param.getKey()).append("=").append(Uri.encode(param.getValue()));
		}
		IndexedArray params = server.getParams();
		for (Object key : params.getKeys()) {
			sb.append("&").append(key).append("=").append(params.getItem(key));
		}
		return sb.toString();
	}

	private static JSONObject load(Call call) throws Exception {
		Response response = call.execute();
		try {
			if (!response.isSuccessful()) {
				throw new IOException("Http error: code=" + response.code() + ", url=" + call.request().url());
			}
			return new JSONObject(response.body().string());
		} finally {
			response.close();
		}
	}

	private void onLoadFinish(JSONObject json, Exception error) {
		myCall = null;
		// cancelled while loading
		if (myIsFinished) return;
		myJson = json;
		if (error == null) error = YoServer.findServerSideError(json);
		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}

	@Override
	protected void doCancel() {
		Call call = myCall;
		if (call != null) call.cancel();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (myIsLoading) {
			myIsLoading = false;
			WeatherManager.geti().onTaskFinish(this);
		}
	}
}
