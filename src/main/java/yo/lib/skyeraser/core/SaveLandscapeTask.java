/*
 * Saves a landscape as a single zip archive on a background thread, then reports the outcome on
 * the UI thread. doInBackground writes three entries in a fixed order: the landscape JSON, the raw
 * photo bytes and a PNG mask. It returns the archive path on success or an empty string on any
 * failure. onPostExecute uses that string alone to pick the toast text, to record the new location
 * in the shared LandscapeInfo, and to notify the listener. The task reads and updates the
 * LandscapeInfo held in the PhotoData it was given.
 */
package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.lib.skyeraser.utils.FileUtils;
import yo.lib.skyeraser.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

/**
 * AsyncTask whose String result doubles as the success flag: a non-empty value is the saved
 * archive path.
 */
public class SaveLandscapeTask extends AsyncTask<String, Void, String> {

    private final static String LOG_TAG = "PhotoIO::SaveLandscapeTask";

    private final PhotoData myPhotoData;

    private final PhotoIO.OnCompleteListener myListener;
    private final Context myContext;

    public SaveLandscapeTask(Context context, PhotoData photoData, PhotoIO.OnCompleteListener listener) {

        myPhotoData = photoData;
        myListener = listener;
        myContext = context;
    }

    @Override
    protected void onPostExecute(String resultMessage) {
        Logger.v(LOG_TAG, "onPostExecute: result=%s", resultMessage);

        // An empty result covers both the early return for a failed rename and any exception
        // caught in doInBackground.
        String msg;
        if (!TextUtils.isEmpty(resultMessage)) {

            msg = RsLocale.get("Landscape saved successfuly");
        } else {

            msg = RsLocale.get("Error") + ":" + RsLocale.get("Landscape was not saved");
        }

        Toast.makeText(myContext, msg, Toast.LENGTH_SHORT).show();

        // The location is recorded only on success, so a failed save leaves the previous location
        // in place.
        if (!TextUtils.isEmpty(resultMessage)) {

            myPhotoData.landscapeInfo.setDirUrl(resultMessage);
        }
        // The listener is notified whether or not the save succeeded.
        myListener.onComplete();
    }

    @SuppressLint("NewApi")
    @Override
    protected String doInBackground(String... strings) {
        Logger.v(LOG_TAG, "doInBackground");

        File photoFile = null;

        String message = "";
        File temp = null;
        FileOutputStream fos = null;
        ZipOutputStream zipStream = null;
        try {
            LandscapeInfo landscapeInfo = myPhotoData.landscapeInfo;
            photoFile = PhotoIO.getLandscapeFile(landscapeInfo);

            // An existing archive is moved aside to "<path>.tmp" rather than overwritten. That way
            // it can be put back if writing the new one throws.
            if (photoFile.exists()) {

                File moveTo = new File(photoFile.getAbsolutePath() + ".tmp");

                if (!photoFile.renameTo(moveTo)) {

                    Logger.v(LOG_TAG, "Can't save temp file: " + photoFile);
                    // Returning the still-empty message makes onPostExecute show the error toast.
                    return message;
                }

                temp = moveTo;
                photoFile = PhotoIO.getLandscapeFile(landscapeInfo);
            } else {

                File parentFolder = photoFile.getParentFile();

                if (!parentFolder.exists()) {

                    parentFolder.mkdirs();
                }
            }

            // A horizon level of -1 means unset and is replaced by 500, which is then written back
            // into the info before it is saved.
            int verticalRatio = landscapeInfo.getHorizonLevel() != -1 ?
                    landscapeInfo.getHorizonLevel() : 500;

            // These names must match the zip entry names written below, because the JSON is
            // written first and records them.
            landscapeInfo.setPhotoPath("photo.jpg");
            landscapeInfo.setMaskPath("mask.png");
            landscapeInfo.setHorizonLevel(verticalRatio);

            fos = new FileOutputStream(photoFile);

            zipStream = new ZipOutputStream(fos);

            ZipEntry zipEntry = new ZipEntry("landscape.ywlj");
            zipStream.putNextEntry(zipEntry);
            landscapeInfo.saveJson(zipStream);
            zipStream.closeEntry();

            ZipEntry photoEntry = new ZipEntry("photo.jpg");
            zipStream.putNextEntry(photoEntry);
            zipStream.write(myPhotoData.photoBlob, 0, myPhotoData.photoBlob.length);
            zipStream.closeEntry();

            // Any cached thumbnail for this landscape name is deleted because the photo and mask
            // being written may no longer match it. A failed delete is only logged.
            File cachedThumbnail = new File(PhotoIO.getDirPath() + File.separator + ".thumbnails",
                    landscapeInfo.getName() + ".thumbnail");

            if (cachedThumbnail.exists()) {

                if (!cachedThumbnail.delete()) {

                    Logger.v(LOG_TAG, "Can't delete existing thumbnail!");
                }
            }

            ZipEntry maskEntry = new ZipEntry("mask.png");
            zipStream.putNextEntry(maskEntry);

            Bitmap mask = myPhotoData.mask;

            // A mask made from a downsampled photo is scaled back up to full resolution. A
            // full-size bitmap is decoded from the photo bytes, cleared to transparent, and the
            // mask is drawn into it through a scale matrix. For example, with sampleSize 2 a
            // 1000x750 mask covers 2000x1500.
            if (mask != null && myPhotoData.sampleSize > 1) {

                int maskWidth = mask.getWidth() * myPhotoData.sampleSize;
                int maskHeight = mask.getHeight() * myPhotoData.sampleSize;

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inMutable = true;

                Bitmap realMask = BitmapFactory.decodeByteArray(myPhotoData.photoBlob, 0,
                        myPhotoData.photoBlob.length, opts);

                Logger.v(LOG_TAG, "doInBackground: saving mask as w=%d, h=%d, factor=%d",
                        maskWidth, maskHeight, myPhotoData.sampleSize);

                Canvas canvas = new Canvas(realMask);

                realMask.eraseColor(Color.TRANSPARENT);

                Paint paint = new Paint();
                paint.setAntiAlias(true);

                Matrix matrix = new Matrix();
                matrix.setScale(myPhotoData.sampleSize, myPhotoData.sampleSize);

                canvas.setMatrix(matrix);
                canvas.drawBitmap(mask, 0, 0, null);

                mask = realMask;
            }

            // With no mask at all, a fully transparent full-size bitmap is stored instead, so the
            // archive always contains mask.png.
            if (mask == null) {

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inMutable = true;

                mask = BitmapFactory.decodeByteArray(myPhotoData.photoBlob, 0, myPhotoData.photoBlob.length, opts);
                mask.eraseColor(Color.TRANSPARENT);
            }

            mask.setHasAlpha(true);
            mask.compress(Bitmap.CompressFormat.PNG, 100, zipStream);

            // Only bitmaps created in this method are recycled; the PhotoData's own mask is left
            // usable.
            if (mask != myPhotoData.mask) {

                mask.recycle();
            }

            zipStream.closeEntry();
            zipStream.close();

            // If the previously recorded location is a directory, it is deleted once the new
            // archive has been written and closed.
            String oldLandscapePath = landscapeInfo.getDirUrl();
            if (oldLandscapePath != null) {

                File oldPath = new File(oldLandscapePath);
                if (oldPath.isDirectory()) {

                    FileUtils.deleteDirectory(oldPath);
                }
            }

            if (temp != null) {

                temp.delete();
            }

            // The path is assigned only after every step above has succeeded, which makes it the
            // success marker.
            message = photoFile.toString();
        } catch (Exception e) {

            D.severe(e);

            // On failure the partly written output is removed and, if an older archive was moved
            // aside, it is renamed back to the original path.
            if (photoFile != null) {
                FileUtils.deleteDirectory(photoFile);
                if (temp != null) {
                    temp.renameTo(photoFile);
                }
            }
        } finally {

            IoUtils.closeSilently(zipStream);
        }

        return message;
    }
}
