/*
 * Declares what an undo history offers the editor: recording paths, bitmaps, cutouts and
 * colour-kill steps, building the composed result bitmap, and stepping back through the history.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import yo.lib.skyeraser.core.UndoStatus;

public interface UndoHolder {
    int getSize();

    UndoStatus undoAutoCut();

    UndoStatus undo();

    List<DrawPathCommand> getPathCommands();

    boolean isEmpty();

    boolean hasColorKillCommands();

    void savePath(Path clipPath, Paint mainPaint, Paint shadowPaint, int clipNumber, int eraserWidth);

    void initMask(Bitmap bitmap);

    void initRedBitmap(Bitmap bitmap);

    Bitmap drawRedBitmap();

    void commitCutout(Bitmap resultMask, Bitmap drawingSourceImage, Object activationToken);

    void commitColorKill(Bitmap bitmap);

    void recycleBitmaps();

    void setCachedRedBitmap(Bitmap cacheBitmap);

    void saveCommand(Command stubCommand);

    /**
     * Names the kinds of edit; none of this interface's methods take or return it.
     */
    enum Action {
        CUT,
        DRAW,
        COLOR_KILL,
        PZ_DRAW
    }
}
