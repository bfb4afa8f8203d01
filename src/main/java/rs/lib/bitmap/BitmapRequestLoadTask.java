package rs.lib.bitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import rs.lib.task.Task;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

/**
 * Requests one bitmap from BitmapManager on a worker thread and finishes on the thread that
 * started it (through that thread's controller; a thread without one loads in place). A finished
 * task holds one reference to the bitmap until releaseBitmap(); a load that ends after cancel is
 * released at once.
 */
public class BitmapRequestLoadTask extends Task {

    private static final ExecutorService ourExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BitmapRequestLoadTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String myPath;
    private final boolean myIsAssets;
    private PixelBuffer myBitmap;

    public BitmapRequestLoadTask(String path, boolean isAssets) {
        myPath = path;
        myIsAssets = isAssets;
        setName(path);
    }

    @Override
    protected void doStart() {
        final IThreadController controller = RsThreadManager.getCurrentThreadController();
        if (controller == null) {
            try {
                onLoad(BitmapManager.geti().requestBitmap(myPath, myIsAssets));
            }
            catch (RuntimeException e) {
                onLoadError(e);
            }
            return;
        }

        ourExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final PixelBuffer pixelBuffer = BitmapManager.geti().requestBitmap(myPath, myIsAssets);
                    controller.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            onLoad(pixelBuffer);
                        }
                    });
                }
                catch (final RuntimeException e) {
                    controller.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            onLoadError(e);
                        }
                    });
                }
            }
        });
    }

    private void onLoad(PixelBuffer pixelBuffer) {
        if (isFinished()) {
            // cancelled while loading
            BitmapManager.geti().releaseBitmap(myPath, myIsAssets);
            return;
        }
        myBitmap = pixelBuffer;
        done();
    }

    private void onLoadError(Exception e) {
        if (isFinished()) return;
        errorFinish(e);
    }

    /**
     * Null until loaded, after a failure and after releaseBitmap().
     */
    public PixelBuffer getBitmap() {
        return myBitmap;
    }

    /**
     * Gives the task's reference back to BitmapManager; nothing happens when it holds none.
     */
    public void releaseBitmap() {
        if (myBitmap == null) return;
        myBitmap = null;
        BitmapManager.geti().releaseBitmap(myPath, myIsAssets);
    }
}
