/*
 * Shows the About page by loading the about/about.html asset, putting the app version name and the
 * device model and manufacturer into its placeholders, and rendering it in a WebView with
 * JavaScript enabled. The page can call javaApi.enableDebug, which toggles debug mode and closes
 * the activity. A progress dialog, shown before loading starts, is updated by the chrome client
 * and dismissed at 100. Opening the screen also sends an "About" screen view to the analytics
 * tracker.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.locale.RsLocale;
import rs.lib.ui.RsUiUtil;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.OptionsDebug;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends AppCompatActivity {

    /**
     * This is created in onCreate before the page load starts, because CustomWebClient writes
     * progress into it on every callback.
     */
    private ProgressDialog myProgressDialog;


    public static final String PREFS_NAME = "debug_prefs";
    public static final String KEY_DEBUG_ENABLED = "key_debug_enabled";

    private final class JavaScriptApi {
        public JavaScriptApi(Context context) {

        }

        @JavascriptInterface
        public void enableDebug() {
            // The call inverts the current mode, so calling it twice restores the original
            // setting; finish closes the About screen afterwards.
            OptionsDebug.setDebugMode(!OptionsDebug.isDebugMode());
            finish();
        }
    }

    private final class CustomWebClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            myProgressDialog.setProgress(newProgress);
            // The dialog is dismissed only when progress reaches exactly 100.
            if(newProgress == 100)
            {
                myProgressDialog.dismiss();
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    protected void onDestroy() {
        WebView w = (WebView) findViewById(R.id.web_content);
        // The WebView is destroyed before super.onDestroy, while the activity can still find it by
        // id.
        w.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker tracker = Host.geti().getTracker();
        tracker.setScreenName("About");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.about_activity);

        RsUiUtil.enterFullScreen(this, findViewById(R.id.about_layout));

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);


        this.setTitle(RsLocale.get("About"));

        WebView w = (WebView) findViewById(R.id.web_content);
        String assetPath = "about/about.html";

        InputStream is = null;
        try {
            is = getAssets().open(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String data = RsUtil.loadText(is);
        try {
            // If the package lookup fails, the buildNumber placeholder stays in the page text
            // unchanged.
            data = data.replace("<?=buildNumber?>", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For model "M1" and manufacturer "Acme", the placeholder becomes "M1", manufacturer:
        // "Acme", quotes included.
        data = data.replace("<?=device?>", "\"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\"");
        w.setWebChromeClient(new CustomWebClient());
        JavaScriptApi jsi = new JavaScriptApi(getApplicationContext());
        w.getSettings().setJavaScriptEnabled(true);
        // This exposes only the enableDebug method to page scripts, under the name javaApi.
        w.addJavascriptInterface(jsi, "javaApi");

        myProgressDialog = new ProgressDialog(this);
        myProgressDialog.setMessage(RsLocale.get("Please wait..."));
        myProgressDialog.setProgress(0);
        myProgressDialog.show();

        // The asset's own path is used as the base URL, so relative links and resources in the
        // page resolve against the about/ folder.
        w.loadDataWithBaseURL("file:///android_asset/about/about.html", data, "text/html", "utf-8", null);

    }

}
