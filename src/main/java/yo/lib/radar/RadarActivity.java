package yo.lib.radar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rs.lib.locale.RsLocale;

import yo.lib.model.server.YoServer;

/**
 * The precipitation radar: the program's server's radar page (request=radar) for the place the extras give
 * (extra_lat, extra_long, in degrees; without them the page chooses). Back closes it.
 */
public class RadarActivity extends Activity {
    public static final String EXTRA_LAT = "extra_lat";
    public static final String EXTRA_LONG = "extra_long";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(RsLocale.get("Radar"));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // the page's own links stay in the view
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = YoServer.geti().getServerScriptUrl() + "?request=radar";
        if (getIntent().hasExtra(EXTRA_LAT) && getIntent().hasExtra(EXTRA_LONG)) {
            url += "&lat=" + getIntent().getDoubleExtra(EXTRA_LAT, 0) + "&long=" + getIntent().getDoubleExtra(EXTRA_LONG, 0);
        }
        webView.loadUrl(url);
    }
}
