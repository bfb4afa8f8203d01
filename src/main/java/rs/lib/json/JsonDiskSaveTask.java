package rs.lib.json;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.task.Task;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

/**
 * Writes a JSON object to a file off the calling thread and finishes on the thread that started it
 * (the main thread when that thread has no controller). The text is taken at start, so later changes
 * to the object are not written.
 */
public class JsonDiskSaveTask extends Task {

  /** One writer thread for all saves, so saves of the same file land in the order they started. */
  private static final ExecutorService ourWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "JsonDiskSaveTask");
      thread.setDaemon(true);
      return thread;
    }
  });

  private final String myPath;
  private final JSONObject myJson;
  private IThreadController myThreadController;

  public JsonDiskSaveTask(String path, JSONObject json) {
    myPath = path;
    myJson = json;
  }

  @Override
  protected void doStart() {
    myThreadController = RsThreadManager.getCurrentThreadController();
    if (myThreadController == null) myThreadController = RsSystemContext.geti().mainThreadController;
    final String text = JsonUtil.format(myJson);

    ourWriter.execute(new Runnable() {
      @Override
      public void run() {
        IOException error = null;
        try {
          write(text);
        } catch (IOException e) {
          error = e;
        }
        final IOException finalError = error;
        myThreadController.queueEvent(new Runnable() {
          @Override
          public void run() {
            if (finalError != null) errorFinish(finalError);
            else done();
          }
        });
      }
    });
  }

  private void write(String text) throws IOException {
    FileOutputStream fos = new FileOutputStream(myPath);
    try {
      // as JsonUtil.save() does, a null JSON leaves an empty file
      if (text != null) {
        PrintWriter pw = new PrintWriter(fos);
        pw.write(text);
        pw.flush();
        if (pw.checkError()) throw new IOException("Could not write " + myPath);
      }
    } finally {
      fos.close();
    }
  }
}
