/*
 * Fills a BaseTexture's pixel buffer, finishing at once if it already has one, from the
 * BitmapManager's cache if the bitmap is there, or else by starting a BitmapRequestLoadTask and
 * finishing in its finish listener. The listener turns a cancelled request into cancelling this
 * task, a missing bitmap into an error finish, and releases a loaded bitmap that is no longer
 * needed. doCancel detaches the listener and cancels a pending request.
 */
package rs.lib.pixi;

import rs.lib.D;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapRequestLoadTask;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

public class SimpleTextureLoadTask extends BaseTextureLoadTask {

    private BitmapRequestLoadTask myBitmapRequestTask;

    public SimpleTextureLoadTask(PixiRenderer renderer, String path) {
        this(renderer, path, true);
    }

    public SimpleTextureLoadTask(PixiRenderer renderer, String path, boolean keepInMemory) {
        super(renderer.createTexture(path, keepInMemory));
        setName(path);
    }

    public SimpleTextureLoadTask(BaseTexture texture) {
        super(texture);
        setName(texture.getPath());
    }

    @Override
    protected void doStart() {
        if (D.TRACE_TEXTURE_MANAGEMENT) D.p("BaseTextureLoadTask.doStart(), path=" + myBaseTexture.getPath());

        if (myBaseTexture.getPixelBuffer() != null) {
            done();
        }
        else {
            String path = myBaseTexture.getPath();
            boolean isAssetsPath = myBaseTexture.isAssetsPath();

            PixelBuffer pixelBuffer = BitmapManager.geti().getBitmap(path, isAssetsPath);
            if (pixelBuffer != null) {
                // A bitmap found in the cache is also requested from the manager before being
                // handed to the texture.
                BitmapManager.geti().requestBitmap(path, isAssetsPath);
                myBaseTexture.selectPixelBuffer(pixelBuffer);
                done();
            }
            else {
                myBitmapRequestTask = new BitmapRequestLoadTask(path, isAssetsPath);
                myBitmapRequestTask.onFinishSignal.add(onBitmapLoadFinish);
                myBitmapRequestTask.start();
            }
        }
    }

    private final EventListener onBitmapLoadFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The listener detaches itself and clears the pending request first, so a later
            // doCancel has nothing to cancel.
            myBitmapRequestTask = null;
            BitmapRequestLoadTask task = (BitmapRequestLoadTask)((TaskEvent)e).getTask();

            task.onFinishSignal.remove(this);

            if (task.isCancelled()) {
                cancel();
                return;
            }

            PixelBuffer pixelBuffer = task.getBitmap();

            if (pixelBuffer == null) {
                String message = "BaseTextureLoadTask.onBitmapLoadFinish(), bitmap missing, path=" + myBaseTexture.getPath() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished();
                D.severe(message);
                task.releaseBitmap();
                errorFinish(new Exception(message));
                return;
            }

            // If the texture was disposed or filled by another load while this one ran, the loaded
            // bitmap is released rather than selected, and the task still ends with done().
            if (myBaseTexture.isDisposed() || myBaseTexture.getPixelBuffer() != null) {
                task.releaseBitmap();
                done();
            }
            else {
                myBaseTexture.selectPixelBuffer(pixelBuffer);
                done();
            }
        }
    };

    @Override
    protected void doFinish(TaskEvent e) {
    }

    @Override
    protected void doCancel() {
        // Only a request still in flight is detached and cancelled; a finished one has already
        // been cleared by the listener.
        if (myBitmapRequestTask != null) {
            myBitmapRequestTask.onFinishSignal.remove(onBitmapLoadFinish);
            myBitmapRequestTask.cancel();
            myBitmapRequestTask = null;
        }
    }

    /**
     * Makes a task for an existing texture, named by that texture's path.
     */
    public static class Builder extends BaseTextureLoadTask.Builder {

        private final BaseTexture myTexture;

        public Builder(BaseTexture texture) {
            myTexture = texture;
        }

        @Override
        public BaseTextureLoadTask create() {
            return new SimpleTextureLoadTask(myTexture);
        }

    }

}
