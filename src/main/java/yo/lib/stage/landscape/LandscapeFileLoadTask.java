/*
 * Loads a picture landscape from a path. A .yla archive is scanned for its first .ywlj entry; any
 * other path is read as a plain JSON file. In both cases the parsed info is registered in the
 * shared info collection, a PictureLandscape is initialised with it, and its preload task is added
 * as a child. Any read or parse failure ends the task through errorFinish instead.
 */
package yo.lib.stage.landscape;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.json.JsonUtil;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.picture.PictureLandscape;
import yo.lib.stage.model.YoStageModel;

public class LandscapeFileLoadTask extends LandscapeLoadTask {
	private String myLandscapeFilePath = null;
	private YoStageModel myStageModel = null;

	public LandscapeFileLoadTask(YoStage yoStage, String landscapeFilePath) {
		super(yoStage, landscapeFilePath);
		myLandscapeFilePath = landscapeFilePath;
		myName = "LandscapeFileLoadTask, landscape path:" + landscapeFilePath;
	}

	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo landscapeInfo = null;

		String path = myLandscapeFilePath;
		File file = new File(path);

		if (path.endsWith("." + LandscapeInfo.ZIP_FILE_EXTENTION)) {
			ZipInputStream stream = null;
			try {
				stream = new ZipInputStream(new FileInputStream(file));
				while (true) {
					ZipEntry entry = stream.getNextEntry();
					if (entry == null) break;
					String entryName = entry.getName();
					if (entryName.endsWith(LandscapeInfo.JSON_FILE_EXTENTION)) {
						// The stream is positioned at this entry's data, so loadJson reads only
						// that entry. The archive path becomes the dir url, so photo and mask urls
						// resolve against the archive path.
						landscapeInfo = LandscapeInfo.loadJson(path, stream);
						LandscapeInfoCollection.geti().put(landscapeInfo);
						break;
					}
					stream.closeEntry();
				}
				if (landscapeInfo == null) {
					errorFinish(new Exception("json entry not found"));
					return;
				}
			} catch (IOException e) {
				errorFinish(e);
				return;
			} catch (JSONException e) {
				errorFinish(e);
				return;
			} finally {
				// Closing happens on every exit, including the early returns; a failure to close
				// is only logged.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						D.severe(e);
					}
				}
			}

		} else {
			JSONObject rootJson = null;

			try {
				// JsonUtil.load(File) does not declare these exceptions, but may still throw them
				if (false) {
					throw (IOException) null;
				}
				if (false) {
					throw (JSONException) null;
				}
				rootJson = JsonUtil.load(file);
			} catch (IOException e) {
				D.severe(e);
				errorFinish(new Exception("file not found"));
				return;
			} catch (JSONException e) {
				D.severe(e);
				errorFinish(new Exception("json load error"));
				return;
			}

			landscapeInfo = new LandscapeInfo();
			landscapeInfo.readJson(rootJson);
			landscapeInfo.setUrl(file.getAbsolutePath());
			// Photo and mask paths from the JSON resolve against this folder; for example, folder
			// /x and photo photo.jpg give /x/photo.jpg.
			landscapeInfo.setDirUrl(file.getParent());
			LandscapeInfoCollection.geti().put(landscapeInfo);
		}

		landscape = new PictureLandscape();
		landscape.init(myYoStage, landscapeInfo);
		add(landscape.createPreloadTask(myYoStage), true);

	}
}
