package yo.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {
	/**
	 * Offers the files to the apps that take them, through the system chooser with the title;
	 * the text goes with them. The activity hears the chooser's end in onActivityResult with the
	 * request code.
	 */
	public static void sendFiles(Activity activity, List<File> files, String text, String title, int requestCode) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			uris.add(Uri.fromFile(file));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("application/octet-stream");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
	}
}
