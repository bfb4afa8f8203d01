/*
 * Serves location search suggestions to the Android search framework. query takes the typed term
 * from the last URI path segment and builds an autocomplete URL from myServerUrl and myLanguage,
 * which must be set through the setters first. It fetches the URL synchronously with OkHttp,
 * parses the body as a JSON array and turns each element into a row of a MatrixCursor with
 * search-suggestion columns. Failures and empty results become one informational row, except when
 * the authority contains ".tv", where the cursor stays empty. The insert, update, delete and
 * getType overrides change nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.util.StringUtil;

import yo.app.R;

/**
 * queries the server's cgi-bin/location_suggestion_search for suggestions
 * to location search
 *
 */
public class LocationSuggestionProvider extends ContentProvider {
	/**
	 * Holds protocol and host only; query appends the path and parameters. While it is null, query
	 * returns null instead of a cursor.
	 */
	private String myServerUrl;
	private String myLanguage;


	@Override
	public boolean onCreate() {
		// Returning false does no setup, so both fields stay null until setServerUrl and
		// setLanguage are called.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {

		D.p("LocationSuggestionProvider.query()");

        // The column order here must match the order of values in every addRow array below: id,
        // title, subtitle, intent data, icon, card image, content type.
        String[] columns = new String[] {
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
        };
		MatrixCursor result = new MatrixCursor(columns);
		
		String queryString = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        // When no text has been typed, the framework's bare query path is the last segment; it is
        // replaced with an empty term, which then falls under the short-term rule and sends no
        // request.
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(queryString)) {
            queryString = "";
        }

        boolean isGoogleTv = false;
        String authority = uri.getAuthority();
        // Any authority containing ".tv" counts as TV; there, error and "nothing found" rows are
        // left out.
        int i = authority.indexOf(".tv");
        if(i!=-1) isGoogleTv =true;
		
		String encodedString;
		try{
			encodedString = URLEncoder.encode(queryString, "utf-8");
		}
		catch(UnsupportedEncodingException e){
			D.severe(e);
			return null;
		}
		
		String urlString = myServerUrl;
		if(urlString==null){
			D.severeStackTrace("serverUrl is null");
			return null;
		}
		
		boolean shouldQuery = true;
		int minTermLength = -1;
		// Terms of up to two characters are not sent unless haveHieroglyph accepts them, and then
		// min_term_length=1 is added. For example, "ab" returns an empty cursor, and "abc" is sent
		// without min_term_length.
		if(StringUtil.haveHieroglyph(queryString)){
			shouldQuery = true;
			minTermLength = 1;
		}

		if(queryString.length()<=2 && minTermLength==-1){
			shouldQuery = false;
		}
		
		if(shouldQuery){

			// For the term "new york", which URLEncoder encodes as "new+york", the URL becomes
			// server + ".../autocomplete?term=new+york&max_response_count=20", followed by
			// "&lang=.." when a language is set.
			urlString += "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term="+encodedString;

			int maxResponseCount = 20;
			urlString += "&max_response_count="+maxResponseCount;

			if(minTermLength!=-1){
				urlString += "&min_term_length="+minTermLength;
			}

			if(myLanguage!=null) urlString += "&lang="+myLanguage;
			
			InputStream is = null;
			ByteArrayOutputStream os = null;
			Exception error = null;

			JSONArray suggestions = null;

			// This keeps the connectivity result outside the try, so the error row can tell
			// "Network not available" from other failures.
			boolean isConnected = false;
			
			try{
				isConnected = RsSystemContext.geti().isConnected();
				if(!isConnected){
					error = new RuntimeException("No connection");
				}
				else{
					D.p("LocationSuggestionProvider.query(): urlString="+urlString);
					
					// A new client is built for each query, with a 2 s connect timeout and 5 s
					// read and write timeouts; execute blocks the calling thread until the
					// response or a timeout.
					OkHttpClient httpClient= new OkHttpClient.Builder()
							.connectTimeout(2, TimeUnit.SECONDS)
							.readTimeout(5, TimeUnit.SECONDS)
							.writeTimeout(5, TimeUnit.SECONDS)
							.build();

					Request.Builder builder = new Request.Builder();
					builder.url(urlString);
	                Response response = httpClient.newCall(builder.build()).execute();

					if(response==null){
						D.p("LocationSuggestionProvider.query(): response null!");
						error = new Exception("response null!");
					}
					else{
						D.p(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
						
						// Any non-2xx code is recorded as an error and no body is read.
						if(response.isSuccessful()==false){
							error = new Exception("Http error " + response.code());
							response.close();
						}
						else{
							is = new BufferedInputStream(response.body().byteStream());
							// The whole body is buffered in memory, then decoded as UTF-8. A JSON
							// parse failure is stored in error instead of being thrown.
							os = new ByteArrayOutputStream();
							copy(is, os);
							byte[] bytes = os.toByteArray();
							
							D.p(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
							
							try{
								String utf8 = new String(bytes, "UTF-8");
								suggestions = new JSONArray(utf8);
							}
							catch(Exception e){
								error = e; 
							}
						}
					}
				}
			}
			catch(IOException e){
				// IOExceptions from execute, or from reading the body, are converted into the
				// error row. Other runtime exceptions are not caught here.
				error = e;
			}
			finally{
				// Each stream is closed separately, so a failure to close one does not skip the
				// other.
				if(is!=null)try{is.close();}
				catch(IOException e){e.printStackTrace();}
				if(os!=null)try{os.close();}
				catch(IOException e){e.printStackTrace();}
			}
			
			if(error!=null){
				if(!isGoogleTv){
					String errorMessage = RsLocale.get("Network error");
					if(!isConnected){
						errorMessage = RsLocale.get("Network not available");
					}
					// An error row uses id "0" and intent data "error", so the receiver can tell
					// it apart from a real location.
					result.addRow(new Object[]{"0", errorMessage, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
				}
			}
			else{

				// suggestions is non-null here, because every path that leaves error null has
				// parsed the array.
				if(suggestions.length()==0){
					if(!isGoogleTv){
						result.addRow(new Object[]{"0", RsLocale.format("Nothing was found for \"{0}\"", queryString), "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
					}					
				}
				else{

					int n = suggestions.length();
					// Each element needs geoname_id, name and value. A JSONException stops the
					// loop and keeps the rows already added.
					for(i=0; i<n; i++){
						JSONObject o;
						
						try{
							o = (JSONObject) suggestions.get(i);
							String locationId = o.getString("geoname_id");
							String label = o.getString("name");
							String value = o.getString("value");

							String subtitle = "";
							// The subtitle is the text after the first ", ": "Paris, Region,
							// Country" gives "Region, Country", and a value with no comma gives an
							// empty subtitle.
							int j = value.indexOf(", ");
							if(j!=-1){
								subtitle = value.substring(j+ 2);
							}
	
							// The full suggestion object, formatted as JSON, is carried as the
							// intent data for the selected row.
							String data = JsonUtil.format(o);
							result.addRow(new Object[]{locationId, label, subtitle, data, R.drawable.ic_empty, R.drawable.ic_yowindow_card, "application/mime"});
						}
						catch(JSONException e){
							D.severe(e);
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1. Neither stream is closed; the caller's
	 * finally block closes them.
	 */
	private void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }	

	@Override
	public String getType(Uri uri) {
		// The provider only answers queries; the getType, insert, delete and update overrides
		// return null or 0 and store nothing.
		return null;
	}	

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}	

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}



	/**
	 * set server's url
	 * the url is the server's protocol and host
	 * 
	 * @param serverUrl
	 */
	public void setServerUrl(String serverUrl) {
		myServerUrl = serverUrl;
		
	}

	/**
	 * a 2-char language code e.g.: ru, en
	 * @param language
	 */
	public void setLanguage(String language){
		// The value is sent as the lang parameter exactly as given; when it is null, the parameter
		// is left out.
		myLanguage = language;
	}
	
}
