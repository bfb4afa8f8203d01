/*
 * Keeps the edit history as a singly linked chain of commands, holding only the newest one and
 * reaching older ones through getPrevious. Each commit method or saveCommand links its command to
 * the current head and passes it to appendCommand. appendCommand frees the cached composed bitmap
 * and makes that command the head. undo moves the head back one step when the command accepts it.
 * drawRedBitmap asks the head for its result once and keeps it in myRedCache until the next change
 * drops it.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.core.UndoStatus;
import yo.lib.skyeraser.utils.Logger;

public class UndoHolderImplNew implements UndoHolder {
    public static final String LOG_TAG = "UNDO_HOLDER_NEW";
    private static final String LOG_TAG_MEMORY = "MEMORY";
    public static boolean ourMemoryLogEnabled = false;
    /**
     * Head of the chain; null means there is no history at all.
     */
    private Command myLatestCommand = null;
    /**
     * Composed result owned by this holder and recycled whenever the head changes, so callers must
     * not keep it across edits.
     */
    private Bitmap myRedCache = null;

    @Override
    public int getSize() {
        return (myLatestCommand == null) ? 0 : myLatestCommand.getSize();
    }

    @Override
    public UndoStatus undoAutoCut() {
        UndoStatus status;
        if (myLatestCommand == null) {
            Log.wtf("UndoHolder", "How is it possible?");
            status = UndoStatus.NOTHING;
        } else if ((status = ((AutoCutoutCommand) myLatestCommand).forceUndo()) == UndoStatus.OK) {
            myLatestCommand = myLatestCommand.getPrevious();
            invalidateRedCache();
        } else {
            status = UndoStatus.NOTHING;
        }
        return status;
    }

    @Override
    public UndoStatus undo() {
        Logger.v(LOG_TAG, "undo: size=%d (before undo)", getSize());

        // An empty history counts as a successful undo with nothing changed.
        if (myLatestCommand == null) return UndoStatus.OK;
        UndoStatus status = myLatestCommand.undo();
        // The head moves back only when the command accepts the undo; otherwise its status is
        // returned and the history stays as it is.
        if (status == UndoStatus.OK) {
            myLatestCommand = myLatestCommand.getPrevious();
            invalidateRedCache();
        }

        logMemoryConsumption();

        return status;
    }

    @Override
    public List<DrawPathCommand> getPathCommands() {
        List<DrawPathCommand> result = new ArrayList<>();

        // Walks from newest to oldest, so the list starts with the most recent path.
        Command cmd = myLatestCommand;
        while (cmd != null) {
            if (cmd instanceof DrawPathCommand) {
                result.add((DrawPathCommand) cmd);
            }
            cmd = cmd.getPrevious();
        }

        return result;
    }

    @Override
    public boolean isEmpty() {
        // A chain of a single command still counts as empty, so a lone base bitmap gives true.
        return myLatestCommand == null || myLatestCommand.getPrevious() == null;
    }

    @Override
    public boolean hasColorKillCommands() {
        Command cmd = myLatestCommand;
        while (cmd != null) {
            if (cmd instanceof ColorKillCommand) return true;
            cmd = cmd.getPrevious();
        }
        return false;
    }

    @Override
    public void savePath(Path clipPath, Paint mainPaint, Paint shadowPaint, int clipNumber, int eraserWidth) {
        Logger.v(LOG_TAG, "savePath");
        appendCommand(new DrawPathCommand(clipPath, mainPaint, eraserWidth, clipNumber, myLatestCommand));
    }

    @Override
    public void initMask(Bitmap bitmap) {
    }

    @Override
    public void initRedBitmap(Bitmap bitmap) {
        Logger.v(LOG_TAG, "initRedBitmap");
        validateBitmaps(bitmap);
        appendCommand(new DrawBitmapCommand(bitmap, myLatestCommand));
    }

    /**
     * This function builds and returns composed result of all previous operations.
     */
    @Override
    public Bitmap drawRedBitmap() {
        if (myLatestCommand == null) return null;

        // If we have cached redbmp just return it.
        if (myRedCache == null) {
            // Computed lazily from the head; later calls return this same bitmap until the head
            // changes or recycleBitmaps runs.
            myRedCache = myLatestCommand.getResult();
        }
        return myRedCache;
    }

    /**
     * Commits an AutoCutoutCommand built from the drawing source image on top of the history.
     */
    @Override
    public void commitCutout(Bitmap resultMask, Bitmap drawingSourceImage, Object activationToken) {
        Logger.v(LOG_TAG, "commitCutout");
        // Throws IllegalArgumentException before anything is appended if either bitmap is null or
        // recycled.
        validateBitmaps(resultMask, drawingSourceImage);
        appendCommand(new AutoCutoutCommand(drawingSourceImage, myLatestCommand));
    }

    @Override
    public void commitColorKill(Bitmap bitmap) {
        Logger.v(LOG_TAG, "commitColorKill");
        validateBitmaps(bitmap);
        appendCommand(new ColorKillCommand(bitmap, myLatestCommand));
    }

    /**
     * Recycles the bitmaps of every command in the history and drops the cached result.
     */
    @Override
    public void recycleBitmaps() {
        Logger.v(LOG_TAG, "recycleBitmaps");
        Command cmd = myLatestCommand;

        // Commands are recycled but stay linked, so the chain remains in place with its bitmaps
        // freed.
        while (cmd != null) {
            cmd.recycle();
            cmd = cmd.getPrevious();
        }

        invalidateRedCache();
    }

    @Override
    public void setCachedRedBitmap(Bitmap cacheBitmap) {
        Logger.v(LOG_TAG, "setCachedRedBitmap");
        validateBitmaps(cacheBitmap);
        invalidateRedCache();
        // Recycles every command in the history before it is unlinked.
        Command cmd = myLatestCommand;
        while (cmd != null) {
            cmd.recycle();
            cmd = cmd.getPrevious();
        }
        // The new base has no previous command, so the old chain can no longer be reached from the
        // head and the history restarts from this bitmap.
        appendCommand(new DrawBitmapCommand(cacheBitmap, null));
    }

    @Override
    public void saveCommand(Command cmd) {
        Logger.v(LOG_TAG, "saveCommand");
        // Links the command to the current head before it becomes the new head, replacing any link
        // it already had.
        cmd.setPrevious(myLatestCommand);
        appendCommand(cmd);
    }

    protected void appendCommand(Command cmd) {
        // Logs before the head changes, so the size it reports is the size before this append.
        logMemoryConsumption();
        invalidateRedCache();
        myLatestCommand = cmd;
        Logger.v(LOG_TAG, "appendCommand: command=%s, size=%d", cmd, getSize());
    }

    public void invalidateRedCache() {
        if (myRedCache != null) {
            // The cache is recycled, not just dropped, so any reference handed out by
            // drawRedBitmap becomes unusable.
            myRedCache.recycle();
            myRedCache = null;
        }
    }

    private void logMemoryConsumption() {
        if (myLatestCommand != null) {
        }
        final Runtime runtime = Runtime.getRuntime();
        // Values are whole megabytes, truncated: a maxMemory of 268435456 bytes reports 256.
        long total = runtime.maxMemory() / 1024 / 1024;
        long available = runtime.totalMemory() / 1024 / 1024;
        long availableFree = runtime.freeMemory() / 1024 / 1024;
        int cutoutSize = myLatestCommand != null ? myLatestCommand.getSize() : 0;
        // The figures are computed on every call but logged only when the static flag is set.
        if (ourMemoryLogEnabled)
            Logger.v(LOG_TAG, "logMemoryConsumption: "
                    + "Total(Mb): " + total + " Current heap(Mb): " + available + " Current heap free(Mb): " + availableFree
                    + " \nCutout mask size: " + cutoutSize);
    }

    /**
     * Rejects a null or recycled bitmap with IllegalArgumentException; called with no arguments it
     * checks nothing.
     */
    private static void validateBitmaps(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null || bitmap.isRecycled())
                throw new IllegalArgumentException("Passed invalid bitmap: " + bitmap);
        }
    }
}
