package yo.host;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import rs.lib.RsSystemContext;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.thread.IThreadController;

/**
 * What the program loads once when it starts and the screens wait for: the texts of the system's language (the
 * assets' lang/<lang>.js; English where the language has no file), read on a worker thread. Finishes on the main
 * thread.
 */
public class HostPreloadTask extends Task {
	private static final String LANG_DIR = "lang";
	private static final String DEFAULT_LANG = "en";
	private final Context myContext;

	public HostPreloadTask(Context context) {
		myContext = context;
		setName("HostPreloadTask");
	}

	@Override
	protected void doStart() {
		final IThreadController mainThreadController = RsSystemContext.geti().mainThreadController;
		new Thread(new Runnable() {
			@Override
			public void run() {
				IOException error = null;
				try {
					loadLocale();
				} catch (IOException e) {
					error = e;
				}
				final IOException finalError = error;
				mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (finalError != null) errorFinish(finalError);
						else done();
					}
				});
			}
		}, "HostPreloadTask").start();
	}

	private void loadLocale() throws IOException {
		String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
		String[] files = myContext.getAssets().list(LANG_DIR);
		if (files == null || !Arrays.asList(files).contains(lang + ".js")) lang = DEFAULT_LANG;
		RsLocale.syncLoadLocale(LANG_DIR + "/" + lang + ".js", lang);
	}
}
