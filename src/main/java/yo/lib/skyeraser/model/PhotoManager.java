/*
 * Runs photo and bitmap work on one static background thread fed by a task queue, posting results
 * to the callers' Handlers. loadPhotoData, getBitmap and keepBitmap wrap their work in TaggedTasks
 * and pass them to submitTask, which queues them under the queue's lock and wakes the worker. The
 * worker takes tasks one at a time in queue order. Bitmaps are also held in a static in-memory map
 * keyed by name, backed by private files of the same name.
 */
package yo.lib.skyeraser.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;

public class PhotoManager {

  /**
   * Message codes: the first two answer loadPhotoData, the last two answer getBitmap.
   */
  public static final int LOAD_FAILED = 1;
  public static final int LOAD_SUCCESSFUL = 2;
  public static final int LOAD_BITMAP_SUCCESSFUL = 3;
  public static final int LOAD_BITMAP_FAILED = 4;

  private static final Thread thread = new Thread() {
    @Override
    public void run() {
      // Waits on the queue monitor while it is empty, then takes the oldest task under the lock.
      while (!interrupted()) {
        TaggedTask task;
        synchronized (TASKS_QUEUE) {
          while (TASKS_QUEUE.isEmpty()) {
            try {
              Log.d(TAG, "Waiting for tasks");
              TASKS_QUEUE.wait();
            } catch (InterruptedException ignore) {
            }
          }
          final Iterator<TaggedTask> iterator = TASKS_QUEUE.iterator();
          task = iterator.next();
          iterator.remove();
        }
        // Runs the task outside the lock so submitters are not blocked meanwhile; an exception
        // from one task is logged and the loop moves on.
        try {
          Log.d(TAG, "Execute task: " + task);
          task.run();
        } catch (Exception e) {
          Log.e(TAG, "Exception in task: " + task, e);
        }
      }
    }
  };
  private static final Set<TaggedTask> TASKS_QUEUE;
  private static final HashMap<String, Bitmap> BITMAP_STORAGE;
  private static final String TAG;

  static {
    thread.start();
    TASKS_QUEUE = new LinkedHashSet<TaggedTask>();
    BITMAP_STORAGE = new HashMap<String, Bitmap>();
    TAG = PhotoManager.class.getSimpleName();
  }

  public static void loadPhotoData(final SkyEraserDataHolder seDataHolder, final Handler loadPhotoHandler) {
    // A null tag makes equality fall back to identity, so photo loads are never merged with each
    // other.
    submitTask(new TaggedTask(null) {
      @Override
      public void run() {
        PhotoData result;
        PhotoIO photoIo = seDataHolder.getPhotoIo();
        try {
          result = photoIo.loadPhoto(new PhotoData(seDataHolder.getPhotoData()));
        } catch (IOException e) {
          e.printStackTrace();
          loadPhotoHandler.obtainMessage(LOAD_FAILED).sendToTarget();
          return;
        }
        loadPhotoHandler.obtainMessage(LOAD_SUCCESSFUL, result).sendToTarget();
      }
    });
  }

  public static Bitmap getBitmap(final Context context, final String key, final Handler handler) {
    Bitmap bitmap = null;
    // A kept bitmap is handed out once and removed; when none is held, null is returned now and
    // the file is read in the background, answering with LOAD_BITMAP_SUCCESSFUL or
    // LOAD_BITMAP_FAILED.
    bitmap = BITMAP_STORAGE.remove(key);
    if (bitmap == null) {
      submitTask(new TaggedTask("load_" + key) {
        @Override
        public void run() {
          try {
            FileInputStream in = context.openFileInput(key);
            Bitmap bitmap;
            try {
              bitmap = BitmapFactory.decodeStream(in);
            } finally {
              in.close();
            }
            handler.obtainMessage(LOAD_BITMAP_SUCCESSFUL, bitmap).sendToTarget();
          } catch (IOException e) {
            Log.e(TAG, "Can't read bitmap", e);
            handler.sendEmptyMessage(LOAD_BITMAP_FAILED);
          }
        }
      });
    }
    return bitmap;
  }

  public static Bitmap keepBitmap(final Context context, final Bitmap bitmap, final String key) {
    // The bitmap is kept in memory at once and saved as a lossless PNG to a private file named by
    // the key; the previous bitmap for that key is returned.
    final Bitmap previous = BITMAP_STORAGE.put(key, bitmap);
    // Tagged with the key, so a save still pending for the same key is replaced by this newer one.
    submitTask(new TaggedTask(key) {
      @Override
      public void run() {
        try {
          FileOutputStream out = context.openFileOutput(key, Context.MODE_PRIVATE);
          try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
          } finally {
            out.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    return previous;
  }

  private static void submitTask(TaggedTask task) {
    synchronized (TASKS_QUEUE) {
      // Queue order is insertion order; an equal task is removed first so the new one replaces it
      // and moves to the back.
      if (TASKS_QUEUE.contains(task)) {
        Log.d(TAG, "Replace task: " + task);
        TASKS_QUEUE.remove(task);
      }
      TASKS_QUEUE.add(task);
      TASKS_QUEUE.notify();

    }
  }

}
