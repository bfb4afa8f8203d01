/*
 * Drives MainActivity's overflow menu under Robolectric for two fixture places and checks whether
 * a Radar item is offered and, if so, what it opens. Both tests open the popup through openMenu
 * and look items up by title with find, which inflates each adapter row. The New York test follows
 * the started intent into a freshly built RadarActivity and reads the URL its WebView last loaded.
 * It then checks the script prefix and the lat/long parameters, and fetches that URL to look for
 * the place in the returned list.
 */
package yo.lib.radar;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import yo.app.R;
import yo.app.activity.FreeEditionFixture;
import yo.app.activity.MainActivity;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar, from the main screen's overflow menu: offered for a place in the United States, where it opens the
 * server's radar page on the place (the stand-in server's lists the place); not offered elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    @Test
    public void theRadarOpensOnAPlaceInTheUnitedStates() throws Exception {
        ActivityController<MainActivity> controller = FreeEditionFixture.launch(FreeEditionFixture.NEW_YORK);
        ListView menu = openMenu(controller);
        int radar = find(menu, "Radar");
        // A null view is passed, but the id comes from the adapter, so the click listener gets the
        // same position and id a real tap would.
        menu.performItemClick(null, radar, menu.getAdapter().getItemId(radar));

        // The shadow records started intents; if the click started nothing this is null and the
        // next line throws.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), intent.getComponent().getClassName());
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        // Assumes the WebView is the first child of the content frame; another root view makes
        // this cast fail.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertTrue(url.toString().startsWith(YoServer.geti().getServerScriptUrl() + "?request=radar&"));
        assertEquals(40.71427, Double.parseDouble(url.getQueryParameter("lat")), 1e-4);
        assertEquals(-74.00597, Double.parseDouble(url.getQueryParameter("long")), 1e-4);
        // This opens a real connection to the server URL, so the test needs that server to answer.
        try (InputStream in = new URL(url.toString()).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<li>New York (0 km): "));
        }
    }

    @Test
    public void theRadarIsNotOfferedElsewhere() throws Exception {
        ListView menu = openMenu(FreeEditionFixture.launch(FreeEditionFixture.LONDON));
        // Finding Share first shows the menu did fill, so the -1 for Radar is not just an empty
        // list.
        assertTrue(find(menu, "Share") >= 0);
        assertEquals(-1, find(menu, "Radar"));
    }

    private static ListView openMenu(ActivityController<MainActivity> controller) {
        FreeEditionFixture.fragment(controller).getOverflowMenuController().open();
        // Takes the application's latest popup window, so this must run straight after open() and
        // before any other popup appears.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.overflow_menu_list);
    }

    /**
     * The position of the item with the title, or -1.
     */
    private static int find(ListView menu, String title) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // A null convertView inflates a new row for each position; rows without R.id.title
            // give null and are skipped.
            TextView text = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) return i;
        }
        return -1;
    }
}
