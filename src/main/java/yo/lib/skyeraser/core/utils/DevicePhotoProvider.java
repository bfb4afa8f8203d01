/*
 * Supplies photo bytes from a Uri on the device, opening a new stream through InputStreamHelper on
 * each call and failing with IOException when the Uri is null.
 */
package yo.lib.skyeraser.core.utils;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class DevicePhotoProvider extends PhotoProvider {
    private Uri myUri;
    private final Activity myActivity;

    public DevicePhotoProvider(Activity activity, Uri uri) {
        myActivity = activity;
        myUri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        if (myUri == null) {
            throw new IOException("No image has been loaded yet.");
        }
        return InputStreamHelper.getInputStream(myActivity, myUri);
    }
}
