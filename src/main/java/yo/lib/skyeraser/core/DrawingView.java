/*
 * Shows a photo in a pan-and-zoom view and lets the user paint a red mask over it, erase sky
 * colours, pick a colour to remove and refine it by area, or set a horizon row. Each touch is
 * mapped through the inverted draw matrix into photo-plus-padding space and then routed by myState
 * and the brush type. Finished strokes go to undoHolder or myColorKillerHolder, and
 * buildEditorCache combines the photo with the red buffer into a cache that onDraw draws through a
 * screen buffer. Colour-kill work is passed by message between the UI thread and a worker
 * HandlerThread. setContext, setScreenWidth and setScreenHeight must be called before setPhoto,
 * which builds the buffers and padding that touch handling relies on.
 */
package yo.lib.skyeraser.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import yo.lib.skyeraser.core.model.ColorKillerHolder;
import yo.lib.skyeraser.core.model.Command;
import yo.lib.skyeraser.core.model.DrawPathCommand;
import yo.lib.skyeraser.core.model.UndoHolder;
import yo.lib.skyeraser.core.model.UndoHolderImplNew;
import yo.lib.skyeraser.cv.ImageProcessing;
import yo.lib.skyeraser.cv.SkyColorEraser;
import yo.lib.skyeraser.drawable.ColorMarkerPathDrawable;
import yo.lib.skyeraser.drawable.MagnifyGlassDrawable;
import yo.lib.skyeraser.ui.callback.ColorKillerCallback;
import yo.lib.skyeraser.utils.Logger;

/**
 * Implements Handler.Callback for both its own handlers, so handleMessage runs on the UI thread or
 * on the worker thread depending on which handler sent the message.
 */
public class DrawingView extends View implements Handler.Callback {
	private static final String LOG_TAG = "CUT_PIXEL";

	/**
	 * Has the same value as the literal alpha that setupPaints gives myRedCanvasPathPaint, but the
	 * two are separate, so changing this constant does not change that paint.
	 */
	public static final int RED_CANVAS_ALPHA = 180;

	/**
	 * Upper zoom bound checked in ScaleListener.onScale; the lower bound, myMinScaleFactor, is
	 * computed in setPhoto.
	 */
	private static final float MAX_SCALE_FACTOR = 100f;
	/**
	 * Base stroke widths are scaled by getStrokeWidth: base * density / myScaleFactor, so 50 at
	 * density 2 and zoom 0.5 gives a 200-pixel stroke in photo pixels.
	 */
	private static final float PEN_STROKE_WIDTH = 50f;
	private static final float PZ_STROKE_WIDTH = 70f;
	private static final float SKY_ERASER_STROKE_WIDTH = 65f;
	private static final float COLOR_PICKER_STROKE_WIDTH = 5f;
	/**
	 * Chooses between the two colour-kill calls made for MSG_KILL_COLORS in handleMessage.
	 */
	public static final int MODE_CONTIGUOS = 1;
	public static final int MODE_NON_CONTIGUOS = 2;
	/**
	 * Pen and mask colour; calculateRedPathLength compares against it exactly, so a paint with
	 * even slightly different colour is not counted.
	 */
	private static final int RED = 0xffdc0000;
	private static final int PROBLEM_ZONE_BRUSH_COLOR = 0x40ffff00;
	private static final int LAND_BRUSH_COLOR = 0x8000ff00;
	private static final int SKY_BRUSH_COLOR = 0x800000ff;
	private static final int ERASER_BRUSH_COLOR = Color.TRANSPARENT;
	private static final int SMART_ERASER_BRUSH_COLOR = Color.RED;
	private static final int UNDO_HOLDER_CAPACITY = 20;
	private static final int PEN_BRUSH_COLOR = RED;
	/**
	 * Used as a distance in millimetres, not as a pixel count.
	 */
	private static final int KERNEL_SIZE = 3;
	private static final double SIGMA = 0.0;
	private static final int FADE_COLOR = 0xe0000000;
	/**
	 * Message chain for a colour kill: GET_COLORS_TO_KILL and PRE_COLOR_KILL run on the UI
	 * handler, KILL_COLORS on the worker, and POST_COLOR_KILL back on the UI handler;
	 * RESTART_COLOR_KILL enters the chain on the worker.
	 */
	private static final int MSG_GET_COLORS_TO_KILL = 1;
	private static final int MSG_KILL_COLORS = 3;
	private static final int MSG_POST_COLOR_KILL = 4;
	private static final int MSG_RESTART_COLOR_KILL = 5;
	private static final int MSG_PRE_COLOR_KILL = 2;

	/**
	 * Marks int values that hold MODE_CONTIGUOS or MODE_NON_CONTIGUOS; with source retention and
	 * no members it is dropped at compile time and checks nothing.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ColorKillerMode {
	}

	/**
	 * END means idle, DRAG a two-finger pan, SCALE a pinch, and PRE_END the gap after a pinch or
	 * pointer lift until the final ACTION_UP, during which touches cancel drawing instead of
	 * painting.
	 */
	private static enum MotionType {
		SCALE, DRAG, PRE_END, END
	}

	private Paint myDrawPaint;
	private Paint myMaskPaint;
	private Path myDrawPath;
	private Context context;
	private Bitmap myPhoto;
	private Paint myCanvasPhotoPaint;
	private int myPaddingX;
	private int myPaddingY;
	private int myPhotoHeight;
	private int myPhotoWidth;
	private boolean hasPhoto = false;
	private GestureDetector myMoveGestureDetector;
	private ScaleGestureDetector myScaleDetector;
	private float myMinScaleFactor;
	private int myScreenWidth;
	private int myScreenHeight;
	private Paint myRedCanvasPathPaint;
	private boolean isInit = false;
	private BrushType myBrushType;
	/**
	 * Time and bitmap position of the last accepted move in COLOR_KILL_PIXEL state; on lift-off
	 * the kill uses this position, not the lift point.
	 */
	private long myLastMoveTime = 0;
	private float myLastBitmapXPosition = 0;
	private float myLastBitmapYPosition = 0;
	/**
	 * Accumulated zoom, set in setPhoto and multiplied in onScale; stroke widths and the magnifier
	 * border are divided by it so they keep the same size on screen.
	 */
	private float myScaleFactor = 1.f;
	private boolean mySkyColorEraserWorking = false;

	/**
	 * View-sized bitmap that onDraw fills each frame and then copies to the real canvas; the
	 * magnifier also samples it.
	 */
	private Bitmap myScreenBufferBitmap;
	private int myPrevMoveX = 0;
	private final ScaleListener myScaleListener;
	private RectF myPathClipRect = new RectF();
	private Canvas myScreenBufferCanvas;
	private Paint myScreenBufferBitmapPaint;
	private boolean myShowColorKillerHint = false;
	/**
	 * Photo-sized buffer holding the red mask plus the stroke in progress; onDraw also clears it
	 * and reuses it for the colour-kill overlay, and getReleaseMask returns this same object.
	 */
	private Bitmap myRedDrawBuffer = null;
	private Canvas myRedDrawBufferCanvas = null;
	private Paint myHorizonPaint;

	/**
	 * Exact photo size
	 */
	private Rect myPhotoRect;
	/**
	 * Subtracted from the screen height to get the area the magnifier may occupy.
	 */
	private int myBottomBarHeight;
	private float[] myScreenCenter;
	private RectF myPhotoRectF;
	private Paint myPzCanvasPathPaint;
	private Bitmap myFadeBmp;
	public UndoHolder undoHolder;
	private Bitmap myCachedPreviewPhoto = null;
	private boolean myIsPreviewModeOn = false;
	/**
	 * Photo-sized composite of the photo, the red buffer and, in COLOR_KILL_AREA, the fade bitmap;
	 * it is created lazily and reset to null by setPhoto.
	 */
	private Bitmap myEditorCache;
	private Canvas myEditorCacheCanvas;
	private MotionType myMotionType = MotionType.END;
	private SkyColorEraser mySkyColorEraser;
	/**
	 * Every change to myDrawMatrix in this class is followed by invert into myInvertedDrawMatrix,
	 * which onTouchEvent uses to map screen touches back into photo-plus-padding space.
	 */
	private Matrix myDrawMatrix = new Matrix();
	private Matrix myInvertedDrawMatrix = new Matrix();
	private boolean myIsInPzMode;
	private boolean myIsInHorizonMode = false;
	/**
	 * Photo row in the range 0 to myPhotoHeight - 1, clamped in onTouchEvent.
	 */
	private int myHorizonLevel;
	private ColorsView myColorsView;
	private float[] myGlobalFocusPoint = null;
	private ColorMarkerPathDrawable myMarkerColorMarkerPathDrawable;
	private State myState = State.SIMPLE_EDIT;
	private Paint myColorKillerMaskPaint = new Paint();
	private Callback myOnColorKillUiCallback;
	private HorizonChangeCallback myHorizonChangeCallback;
	private MagnifyGlassDrawable myMagnifyGlassDrawable;
	private Handler myWorkerHandler;
	private Handler myUIHandler;
	private ColorKillerCallback myColorKillerCallback;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or by cancelDrawing, so a pick that is
	 * interrupted by a pan or pinch starts no kill.
	 */
	private boolean myColorKillPixelStarted;
	/**
	 * Created for each kill in MSG_GET_COLORS_TO_KILL; its in-progress flag blocks
	 * restartColorKill until onColorKillFinished clears it.
	 */
	private ColorKillerContext myColorKillerContext;
	private boolean myIsColorKillerMode;
	private int myColorKillerMode = MODE_NON_CONTIGUOS;
	private int myAmbientLight;
	private OnEditEventListener myEditEventListener;
	private Point myFocusPoint;
	/**
	 * Five millimetres expressed in screen pixels; a move of at least this length updates the
	 * colour-pick position before the 200 ms wait ends.
	 */
	private final int myMinMoveDistance;
	private ColorKillerHolder myColorKillerHolder = new ColorKillerHolder();
	private View.OnClickListener myCutoutCallback;
	private boolean myDrawingCancelled;

	public DrawingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Starts a worker HandlerThread that lasts until recycle quits its looper; myUIHandler is
	 * bound to the looper of the thread that builds the view.
	 */
	public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupPaints();
		myScaleListener = new ScaleListener();
		myScaleDetector = new ScaleGestureDetector(context, myScaleListener);

		HandlerThread workerThread = new HandlerThread("DrawingView worker handler thread");
		workerThread.start();
		myWorkerHandler = new Handler(workerThread.getLooper(), this);
		myUIHandler = new Handler(this);
		// Uses getContext(), because the context field is still null until setContext is called.
		myMinMoveDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, getContext().getResources().getDisplayMetrics());
	}

	private void setupPaints() {
		myDrawPath = new Path();
		myDrawPaint = new Paint();
		myDrawPaint.setStyle(Paint.Style.STROKE);
		myDrawPaint.setStrokeJoin(Paint.Join.ROUND);
		myDrawPaint.setStrokeCap(Paint.Cap.ROUND);
		// SRC mode replaces the pixels in the red buffer, so a stroke in the transparent ERASER
		// colour clears the mask instead of drawing nothing.
		myDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		myMaskPaint = new Paint();
		myMaskPaint.setStyle(Paint.Style.STROKE);
		myMaskPaint.setStrokeJoin(Paint.Join.ROUND);
		myMaskPaint.setStrokeCap(Paint.Cap.ROUND);
		// Sets the initial paint colours; myState already holds SIMPLE_EDIT from its field
		// initializer, so no state change happens here.
		setBrushType(BrushType.PEN);

		myCanvasPhotoPaint = new Paint(Paint.DITHER_FLAG);

		myRedCanvasPathPaint = new Paint();
		myRedCanvasPathPaint.setAlpha(180);

		myPzCanvasPathPaint = new Paint();

		myHorizonPaint = new Paint();
		myHorizonPaint.setStrokeWidth(1f);
		myHorizonPaint.setStyle(Paint.Style.FILL);
		myHorizonPaint.setColor(0);

		// DST_OVER draws the colour-kill mask behind whatever the target canvas already holds.
		myColorKillerMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
	}

	public void setBottomBarHeight(int height) {
		myBottomBarHeight = height;
	}

	public boolean isInPreviewMode() {
		return myIsPreviewModeOn;
	}

	/**
	 * In preview mode the red paint switches to CLEAR and onDraw shows the blurred cut-out instead
	 * of the editor cache; anti-aliasing of the photo paint follows the same flag.
	 */
	public void switchPreviewMode() {
		myIsPreviewModeOn = !myIsPreviewModeOn;
		myRedCanvasPathPaint.setXfermode(myIsPreviewModeOn ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
		invalidate();
		myCanvasPhotoPaint.setAntiAlias(myIsPreviewModeOn);
	}

	public boolean hasYellowArea() {
		return undoHolder.hasColorKillCommands();
	}

	public boolean hasChanges() {
		return !undoHolder.isEmpty();
	}


	/**
	 * Has no effect while a stroke is in progress. In colour-kill states it first tries the
	 * colour-killer history and falls back to undoHolder only when that history returned nothing.
	 */
	public void undo() {
		Logger.v(LOG_TAG, "undo");
		if (myDrawPath.isEmpty()) {
			Logger.v(LOG_TAG, "Undo working...");
			boolean other = true;
			if (isInColorKillerMode()) {
				if (undoColorKill() != null) {
					other = false;
				}
			}
			Logger.v(LOG_TAG, "undo: other=%b", other);
			if (other) {
				undoOtherCommand();
			}
			invalidate();
		}
	}

	private boolean isInColorKillerMode() {
		return myState == State.COLOR_KILL_AREA || myState == State.COLOR_KILL_PIXEL;
	}

	/**
	 * WARNING_UNDO_AUTO only asks for confirmation; the auto cut is undone and the cache rebuilt
	 * only if "Undo" is pressed. The dialog is built from the context field, so setContext must
	 * have been called.
	 */
	private void undoOtherCommand() {
		if (undoHolder != null) {
			Logger.v(LOG_TAG, "undoOtherCommand: undoHolder size=%d", undoHolder.getSize());
			UndoStatus status = undoHolder.undo();
			if (status == UndoStatus.WARNING_UNDO_AUTO) {
				new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning").setMessage("Are you sure you want to undo auto cut?")
						.setPositiveButton("Undo", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								undoHolder.undoAutoCut();
								buildEditorCache();
								invalidate();
							}
						}).setNegativeButton("Cancel", null).show();
			} else if (status != UndoStatus.NOTHING) {
				buildEditorCache();
			} else if (status == UndoStatus.NOTHING) {
			}
		}
	}

	/**
	 * Returns the command that was removed, or null when the colour-killer history was empty; when
	 * the history becomes empty while in colour-killer mode, the UI is told that area selection is
	 * off.
	 */
	private Command undoColorKill() {
		Logger.v(LOG_TAG, "undoColorKill: count=%d", myColorKillerHolder.getSize());

		Command result = myColorKillerHolder.undo();
		if (result == null) {
		} else {
			if (myColorKillerHolder.getLastCommand() == null && myIsColorKillerMode) {
				myOnColorKillUiCallback.onSelectAreaModeDisabled();
			}
			buildEditorCache();
		}
		return result;
	}

	/**
	 * Discards the colour-killer session without committing it; both branches of the state check
	 * end in SIMPLE_EDIT with the pen brush.
	 */
	public void disableColorKillerMode() {
		myColorKillerHolder.recycle();
		myIsColorKillerMode = false;
		if (myColorsView != null) {
			myColorsView.setVisibility(INVISIBLE);
		}
		if (myState == State.COLOR_KILL_AREA) {
			myState = State.SIMPLE_EDIT;
		} else {
			myState = State.SIMPLE_EDIT;
		}
		setBrushType(DrawingView.BrushType.PEN);
		buildEditorCache();
	}

	/**
	 * Returns null outside COLOR_KILL_PIXEL and COLOR_ERASER; onTouchEvent calls it only when
	 * isMagnifyGlassNeeded, which checks the same two states, so the result there is never null.
	 */
	private MagnifyGlassDrawable getMagnifyGlassDrawable() {
		MagnifyGlassDrawable result = null;
		switch (myState) {
			case COLOR_KILL_PIXEL:
			case COLOR_ERASER:
				result = new MagnifyGlassDrawable();
				result.setCenterCrossEnabled(true);
				break;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// Returning false without a photo leaves the touch for other views.
		if (!hasPhoto) {
			result = false;
		} else {
			float eventX = event.getX();
			float eventY = event.getY();

			float[] p = {
					eventX, eventY
			};

			// Maps the touch into the space where the photo sits at (myPaddingX, myPaddingY)
			// before the draw matrix is applied.
			myInvertedDrawMatrix.mapPoints(p);
			float transformedX = p[0];
			float transformedY = p[1];

			// The scale detector sees every event first, so onScaleBegin and onScaleEnd have
			// already updated myMotionType when it is checked below.
			myScaleDetector.onTouchEvent(event);
			// Two fingers, when idle or already dragging, pan the view and throw away any stroke
			// or pick that the first finger started.
			if ((myMotionType == MotionType.END || myMotionType == MotionType.DRAG) && handleDragGesture(event)) {
				myShowColorKillerHint = false;
				cancelDrawing();
			} else {
				// PRE_END becomes END only on the final ACTION_UP, so single-finger moves left
				// over after a pinch cancel drawing instead of painting.
				if (myMotionType == MotionType.PRE_END && event.getAction() == MotionEvent.ACTION_UP) {
					myMotionType = MotionType.END;
				}
				if (myMotionType != MotionType.END) {
					cancelDrawing();
				} else if (myIsPreviewModeOn) {
					changeTimeHandler(event);
				} else {
					// pathX and pathY are bitmap pixel coordinates: with padding 40, a transformed
					// x of 140 gives pathX 100.
					float scale = context.getResources().getDisplayMetrics().density;
					float pathX = transformedX - myPaddingX;
					float pathY = transformedY - myPaddingY;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (isMagnifyGlassNeeded()) {
								myMagnifyGlassDrawable = getMagnifyGlassDrawable();
								myMagnifyGlassDrawable.setVisibleArea(new Rect(
										0,
										0,
										myScreenWidth,
										myScreenHeight - myBottomBarHeight));
								// The border is divided by the zoom so that it keeps roughly one
								// density unit of width on screen.
								myMagnifyGlassDrawable.setGlassBorderWidth((int) (scale * 1 / myScaleFactor));
								myMagnifyGlassDrawable.move(eventX, eventY);
							}
							break;
						case MotionEvent.ACTION_UP:
							removeMagnifyingGlass();
							break;
						case MotionEvent.ACTION_MOVE:
							if (myMagnifyGlassDrawable != null) {
								myMagnifyGlassDrawable.move(eventX, eventY);
							}
							break;
					}

					if (myState == State.COLOR_KILL_PIXEL) {
						handleTouchInColorPixelState(event, eventX, eventY, transformedX, transformedY, pathX, pathY);
					} else if (myState == State.COLOR_ERASER) {
						handleTouchInColorEraserState(event, pathX, pathY);
					} else if (myIsInHorizonMode) {
						// Example: padding 100 and photo height 800; transformedY 950 gives 850
						// and is clamped to 799, while 50 gives -50 and is clamped to 0.
						int newLevel = (int) (transformedY) - myPaddingY;
						if (newLevel < 0) {
							newLevel = 0;
						} else if (newLevel >= myPhotoHeight) {
							newLevel = myPhotoHeight - 1;
						}
						myHorizonLevel = newLevel;
						myHorizonChangeCallback.onChange(myHorizonLevel);
						buildEditorCache();
						invalidate();
					} else {
						// Listener is fired for every event in this branch, including moves and
						// lift-off.
						if (myColorsView != null) {
							myColorsView.setVisibility(INVISIBLE);
						}
						if (myEditEventListener != null) {
							myEditEventListener.onDrawingEdit();
						}

						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// The path stays in padded coordinates; buildEditorCache and
								// drawColorKillPreview shift it by the padding for drawing and
								// shift it back afterwards.
								myDrawPath.moveTo(transformedX, transformedY);
								// tiny segment so that a single tap still leaves a dot
								myDrawPath.rLineTo(0.1f, 0.1f);
								// Width is fixed at touch-down from the current zoom; a pinch
								// during a stroke cancels it, so the width cannot change while a
								// stroke is being drawn.
								myDrawPaint.setStrokeWidth(getPenStrokeWidth());
								myMaskPaint.setStrokeWidth(getPenStrokeWidth());
								break;
							case MotionEvent.ACTION_MOVE:
								myDrawPath.lineTo(transformedX, transformedY);
								break;
							case MotionEvent.ACTION_UP:
								if (!myDrawPath.isEmpty()) {
									// Only strokes whose centreline bounds touch the photo are
									// stored; stroke width is not counted, so a stroke that
									// reaches the photo only through its width is dropped.
									boolean inRect = pathIntersectsWithPhoto();
									if (inRect) {
										// In COLOR_KILL_AREA a stroke is stored only once a
										// session has started; the ERASER brush removes the
										// stroke's area from the selection instead of adding it.
										if (myState == State.COLOR_KILL_AREA) {
											if (myColorKillerHolder.isSessionStarted()) {
												if (myBrushType == BrushType.ERASER) {
													myColorKillerHolder.erasePath(myDrawPath, myDrawPaint, myPaddingY, myPaddingX);
												} else {
													myColorKillerHolder.savePath(myDrawPath, myDrawPaint, myMaskPaint, myPaddingY, myPaddingX);
												}
											}
										} else {
											undoHolder.savePath(myDrawPath, myDrawPaint, myMaskPaint, myPaddingY, myPaddingX);
										}
									} else {
										Logger.v(LOG_TAG, "onTouchEvent: skipping path cause out of rect.");
									}
									// The path is still non-empty here, so drawRedPaths keeps the
									// buffer and the finished stroke is drawn into it one last
									// time before the reset.
									if (myState == State.SIMPLE_EDIT) {
										buildEditorCache();
									}
									myDrawPath.reset();
									if (myOnColorKillUiCallback != null && inRect) {
										myOnColorKillUiCallback.onPathDrawn();
									}
								}
								break;
							// Any other action code, including pointer down and up, which carry an
							// index in getAction(), returns false without redrawing.
							default:
								return false;
						}
						// Rebuilding on down and move events draws the growing stroke into the red
						// buffer live.
						if (myState == State.SIMPLE_EDIT && event.getAction() != MotionEvent.ACTION_UP) {
							buildEditorCache();
						}
						invalidate();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Both rectangles are in padded coordinates; intersect changes only the local imageRectF.
	 */
	private boolean pathIntersectsWithPhoto() {
		RectF rect = new RectF();
		myDrawPath.computeBounds(rect, false);
		RectF imageRectF = new RectF(myPaddingX, myPaddingY, myPaddingX + myPhotoWidth, myPaddingY + myPhotoHeight);
		return imageRectF.intersect(rect);
	}

	/**
	 * Sums the lengths of stored strokes drawn in RED. A single tap has length about 0.14 and
	 * counts as its stroke width. Each += truncates the running total to int, so 10 + 3.7 gives
	 * 13.
	 */
	public int calculateRedPathLength() {
		int length = 0;
		List<DrawPathCommand> stack = undoHolder.getPathCommands();
		Logger.v(LOG_TAG, "calculateRedPathLength: stack size=%d", stack.size());

		if (stack.size() > 0) {
			for (int i = 0; i < stack.size(); i++) {
				DrawPathCommand top = stack.get(i);
				Path path = top.getPath();
				Paint paint = top.getDrawPaint();
				if (paint.getColor() == RED) {
					PathMeasure pathMeasure = new PathMeasure(path, false);
					float len = pathMeasure.getLength();
					if (len < 1f) {
						// path is single point -- consider it as circle with diameter == width of paint
						length += paint.getStrokeWidth();
					} else {
						length += len;
					}
				}
			}
		}
		Logger.v(LOG_TAG, "calculateRedPathLength: result=%d", length);
		return length;
	}

	/**
	 * Example: base 65, density 3, zoom 0.25 gives 780; the result never drops below 1 pixel.
	 */
	private float getStrokeWidth(float baseStrokeWidth) {
		float scaledStrokeWidth = baseStrokeWidth;
		float scale = context.getResources().getDisplayMetrics().density;
		scaledStrokeWidth = scaledStrokeWidth * scale / myScaleFactor;
		return Math.max(1f, scaledStrokeWidth);
	}

	private float getSkyEraserStrokeWidth() {
		return getStrokeWidth(SKY_ERASER_STROKE_WIDTH);
	}

	private float getPenStrokeWidth() {
		float strokeWidth = myIsInPzMode ? PZ_STROKE_WIDTH : PEN_STROKE_WIDTH;
		strokeWidth = getStrokeWidth(strokeWidth);
		return strokeWidth;
	}

	/**
	 * Picks the point to sample. A move updates the stored position only after 200 ms or after at
	 * least myMinMoveDistance, and lift-off uses that stored position. So a finger resting at
	 * (100,100) that slides to (105,102) within 200 ms still samples (100,100).
	 */
	private void handleTouchInColorPixelState(MotionEvent event, float eventX, float eventY, float transformedX, float transformedY, float pathX, float pathY) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			myShowColorKillerHint = true;
			myColorKillPixelStarted = true;
			updateLastMove(System.currentTimeMillis(), pathX, pathY);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = myLastBitmapXPosition;
			float y = myLastBitmapYPosition;

			if (myColorKillPixelStarted) {
				// RectF.contains requires 0 <= x < width and 0 <= y < height, so the int casts
				// below fall inside the bitmap.
				if (myPhotoRectF.contains(x, y)) {
					onStartColorKill((int) x, (int) y);
				}
			}
			myColorKillPixelStarted = false;

		} else {
			final boolean moveEnough = System.currentTimeMillis() - myLastMoveTime >= 200;
			if (moveEnough || isMoveLargeEnough(pathX, pathY)) {
				updateLastMove(System.currentTimeMillis(), pathX, pathY);
			}
		}
		invalidate();
	}

	private boolean isMoveLargeEnough(float x, float y) {
		// Straight-line distance in bitmap pixels from the last stored position.
		float d = (float) Math.sqrt(Math.pow(x - myLastBitmapXPosition, 2) + Math.pow(y - myLastBitmapYPosition, 2));
		return d >= myMinMoveDistance;
	}

	private void updateLastMove(long lastMoveTime, float lastBitmapXPosition, float lastBitmapYPosition) {
		myLastMoveTime = lastMoveTime;
		myLastBitmapXPosition = lastBitmapXPosition;
		myLastBitmapYPosition = lastBitmapYPosition;
	}

	private void startColorSelectMarker(float x, float y) {
		myMarkerColorMarkerPathDrawable = new ColorMarkerPathDrawable();

		myMarkerColorMarkerPathDrawable.setPathCalculationStep((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM,
				KERNEL_SIZE,
				getContext().getResources().getDisplayMetrics()));
		myMarkerColorMarkerPathDrawable.setMinimumPointDistance((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				1,
				getContext().getResources().getDisplayMetrics()));

		myMarkerColorMarkerPathDrawable.setOffsets(myPaddingX, myPaddingY);

		myMarkerColorMarkerPathDrawable.setPointFilterRect(new Rect(
				myPaddingX,
				myPaddingY,
				myPaddingX + myPhotoWidth,
				myPaddingY + myPhotoHeight));

		myMarkerColorMarkerPathDrawable.addPoint(x, y);
	}

	private void handleTouchInColorEraserState(MotionEvent event, float pathX, float pathY) {
		// The masked action removes the pointer index, unlike getAction(), which is used elsewhere
		// in this class.
		int eventAction = MotionEventCompat.getActionMasked(event);
		if (eventAction == MotionEvent.ACTION_DOWN) {
			Logger.v(LOG_TAG, "handleTouchInColorEraserState: picking");
			if (mySkyColorEraser != null) {
				// Stroke width and path start are set at touch-down from the current zoom; moves
				// erase only while the working flag holds, and cancelDrawing clears it when a pan
				// or pinch begins.
				mySkyColorEraserWorking = true;
				mySkyColorEraser.setStrokeWidth(getSkyEraserStrokeWidth());
				mySkyColorEraser.startPath();
				mySkyColorEraser.eraseColor(myPhoto, (int) pathX, (int) pathY);
			}
			buildEditorCache();
		} else if (eventAction == MotionEvent.ACTION_UP) {
			mySkyColorEraser.stopPath();
			mySkyColorEraserWorking = false;
		} else if (eventAction == MotionEvent.ACTION_MOVE) {
			if (mySkyColorEraser != null && mySkyColorEraserWorking) {
				mySkyColorEraser.eraseColor(myPhoto, (int) pathX, (int) pathY);
			}
			buildEditorCache();
		}
		invalidate();
	}

	/**
	 * Releases the bitmaps this view owns and quits the worker looper, which drops any colour-kill
	 * message still waiting in the queue.
	 */
	public void recycle() {
		if (mySkyColorEraser != null) {
			mySkyColorEraser.recycle();
			mySkyColorEraser = null;
		}
		if (myWorkerHandler != null) {
			myWorkerHandler.getLooper().quit();
			myWorkerHandler = null;
		}

		if (undoHolder != null) {
			undoHolder.recycleBitmaps();
			undoHolder = null;
		}

		if (myFadeBmp != null) {
			myFadeBmp.recycle();
			myFadeBmp = null;
		}

		if (myScreenBufferBitmap != null) {
			myScreenBufferBitmap.recycle();
			myScreenBufferBitmap = null;
		}

		if (myCachedPreviewPhoto != null) {
			myCachedPreviewPhoto.recycle();
			myCachedPreviewPhoto = null;
		}

		if (myEditorCache != null) {
			myEditorCache.recycle();
			myEditorCache = null;
		}

		if (myRedDrawBuffer != null) {
			myRedDrawBuffer.recycle();
			myRedDrawBuffer = null;
		}
	}

	@ColorKillerMode
	public int getColorKillerMode() {
		return myColorKillerMode;
	}

	public void setColorKillerMode(@ColorKillerMode int mode) {
		myColorKillerMode = mode;
	}

	/**
	 * Always returns true, so every message is consumed here whichever handler delivered it.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Logger.v(LOG_TAG, "handleMessage: %s", msg);
		switch (msg.what) {
			// Runs on the UI thread; it stores the chosen colour in a new context, and later steps
			// read it from there.
			case MSG_GET_COLORS_TO_KILL:
				int colorToKill = myColorKillerHolder.getColorToKill();
				myColorKillerContext = new ColorKillerContext();
				myColorKillerContext.setColorToKill(colorToKill);
				myUIHandler.obtainMessage(MSG_PRE_COLOR_KILL).sendToTarget();
				break;
			// Runs on the worker thread, so the threshold update and the kill itself stay off the
			// UI thread; the contiguous mode passes the whole seed point, while the other mode
			// passes its x and y.
			case MSG_KILL_COLORS:
				myColorKillerCallback.updateThreshold(myColorKillerContext.getColorToKill());
				switch (myColorKillerMode) {
					case MODE_CONTIGUOS:
						myColorKillerCallback.onColorKillClosedArea(myColorKillerHolder.getColorPoint());
						break;
					case MODE_NON_CONTIGUOS:
						myColorKillerCallback.onColorKill(myColorKillerHolder.getColorPoint().x, myColorKillerHolder.getColorPoint().y);
						break;
				}
				myUIHandler.obtainMessage(MSG_POST_COLOR_KILL).sendToTarget();
				break;
			// Posted back to the UI handler, so the finish callbacks run on the UI thread.
			case MSG_POST_COLOR_KILL:
				onColorKillFinished();
				break;
			// The red buffer is passed as both arguments on the UI thread before the kill is sent
			// to the worker.
			case MSG_PRE_COLOR_KILL:
				myColorKillerCallback.onPreColorKill(myRedDrawBuffer, myRedDrawBuffer);
				myWorkerHandler.obtainMessage(MSG_KILL_COLORS).sendToTarget();
				break;
			// Skips MSG_GET_COLORS_TO_KILL, so the existing context and its colour are used again.
			case MSG_RESTART_COLOR_KILL:
				myUIHandler.obtainMessage(MSG_PRE_COLOR_KILL, myColorKillerContext.getColorsToKill()).sendToTarget();
				break;
		}
		return true;
	}

	private void removeMarkerPathDrawable() {
		myMarkerColorMarkerPathDrawable.reset();
		myMarkerColorMarkerPathDrawable = null;
	}

	/**
	 * Clearing in-progress here is what allows restartColorKill to run again.
	 */
	private void onColorKillFinished() {
		myColorKillerCallback.onPostColorKill();
		myColorKillerContext.setInProgress(false);
		if (myOnColorKillUiCallback != null) {
			myOnColorKillUiCallback.onColorKillFinished();
		}
	}

	/**
	 * Ignored before the first kill, when no context exists, and while a kill is running. With no
	 * refining paths it undoes the last mask command; otherwise it commits the session result to
	 * undoHolder and opens a new session before sending the kill again.
	 */
	public void restartColorKill() {
		Logger.v(LOG_TAG, "restartColorKill: ");
		if (myColorKillerContext != null) {
			if (myColorKillerContext.isInProgress()) {
				Logger.v(LOG_TAG, "restartColorKill: is in progress");
			} else {
				myColorKillerContext.setInProgress(true);
				if (myOnColorKillUiCallback != null) {
					myOnColorKillUiCallback.onColorKillStarted();
				}
				if (myColorKillerHolder.getMyColorKillSession().getPathSize() == 0) {
					if (myColorKillerHolder != null) {
						myColorKillerHolder.undoMaskCommand();
					}
				} else {
					undoHolder.commitColorKill(myColorKillerHolder.getResult());
					myColorKillerHolder.recycle();
					myColorKillerHolder.startColorKillSession();
				}

				myWorkerHandler.obtainMessage(MSG_RESTART_COLOR_KILL).sendToTarget();
			}
		}
	}

	/**
	 * x and y are bitmap pixels already checked against myPhotoRectF. The work is posted rather
	 * than done directly, so the rest of the current touch handling finishes first.
	 */
	private void onStartColorKill(int x, int y) {
		myColorKillerHolder.setColorToKill(myPhoto.getPixel(x, y));
		myColorKillerHolder.setColorPoint(new Point(x, y));
		if (myOnColorKillUiCallback != null) {
			myOnColorKillUiCallback.onColorKillStarted();
		}
		removeMagnifyingGlass();
		if (myShowColorKillerHint) {
			myShowColorKillerHint = false;
		}
		myUIHandler.obtainMessage(MSG_GET_COLORS_TO_KILL).sendToTarget();
	}

	private int[] getColorsToKill() {
		// convert points to pixels
		int paddingX = myPaddingX, paddingY = myPaddingY;
		int w = myPhotoWidth, h = myPhotoHeight;
		Rect bitmapRect = new Rect(paddingX, paddingY, paddingX + w, paddingY + h);

		int historySizeBefore = myMarkerColorMarkerPathDrawable.getPathHistory().size();
		List<Point> points = myMarkerColorMarkerPathDrawable.getPathPoints(bitmapRect);
		Logger.v(LOG_TAG, "getColorsToKill: points to kill %d, history points %d", points.size(), historySizeBefore);

		List<PixelHolder> resultHolders = new ArrayList<>();
		int[] pixels = new int[myPhoto.getWidth() * myPhoto.getHeight()];
		myPhoto.getPixels(pixels, 0, myPhoto.getWidth(), 0, 0, myPhoto.getWidth(), myPhoto.getHeight());
		int alreadyContains = 0;
		for (int i = 0; i < points.size(); i++) {
			int y = points.get(i).y;
			int x = points.get(i).x;

			int index = y * myPhoto.getWidth() + x;
			int colorToKill = pixels[index];
			PixelHolder pixelHolder = new PixelHolder(colorToKill);

			if (resultHolders.contains(pixelHolder)) {
				alreadyContains++;
			} else {
				resultHolders.add(pixelHolder);
			}
		}
		Logger.v(LOG_TAG, "getColorsToKill: filtered colors to kill %d, skipped %d", resultHolders.size(), alreadyContains);
		int[] result = new int[resultHolders.size()];
		for (int i = 0; i < resultHolders.size(); i++) {
			result[i] = resultHolders.get(i).myColor;
		}
		return result;
	}

	private PointsHolder getColorPointsToKill() {
		Deque<Point> history = myMarkerColorMarkerPathDrawable.getPathHistory();
		Logger.v(LOG_TAG, "getColorPointsToKill: path size=%d", history.size());
		List<Point> resultPoints = new ArrayList<>();

		// convert points to pixels
		int paddingX = myPaddingX, paddingY = myPaddingY;
		int w = myPhotoWidth, h = myPhotoHeight;
		Rect bitmapRect = new Rect(paddingX, paddingY, paddingX + w, paddingY + h);

		for (; ; ) {
			Point colorPoint = history.pollFirst();
			if (colorPoint == null) {
				break;
			}

			Logger.v(LOG_TAG, "getColorPointsToKill: processing point %s", colorPoint);
			if (!bitmapRect.contains(colorPoint.x, colorPoint.y)) {
				Logger.v(LOG_TAG, "getColorPointsToKill: skipping cause out of rect");
				continue;
			}
			Point copy = new Point(colorPoint.x - myPaddingX, colorPoint.y - myPaddingY);
			if (resultPoints.contains(copy)) {
				Logger.v(LOG_TAG, "getColorPointsToKill: skipping cause already have such point");
				continue;
			}

			resultPoints.add(copy);
		}
		Logger.v(LOG_TAG, "getColorPointsToKill: points to kill %d", resultPoints.size());

		int[] xHolder = new int[resultPoints.size()];
		int[] yHolder = new int[resultPoints.size()];
		for (int i = 0; i < resultPoints.size(); i++) {
			xHolder[i] = resultPoints.get(i).x;
			yHolder[i] = resultPoints.get(i).y;
		}
		PointsHolder result = new PointsHolder();
		result.myXHolder = xHolder;
		result.myYHolder = yHolder;
		return result;
	}

	/**
	 * Shared reset when a pan or pinch takes over: drops the stroke in progress, rebuilding the
	 * cache only if there was one, removes the magnifier and stops the eraser and pixel pick.
	 */
	private void cancelDrawing() {
		if (!myDrawPath.isEmpty()) {
			myDrawPath.reset();
			buildEditorCache();
		}

		removeMagnifyingGlass();
		mySkyColorEraserWorking = false;

		myColorKillPixelStarted = false;
	}

	private void removeMagnifyingGlass() {
		if (myMagnifyGlassDrawable != null) {
			myMagnifyGlassDrawable.recycle();
		}
		myMagnifyGlassDrawable = null;
	}

	private void changeTimeHandler(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			myPrevMoveX = (int) event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float targetX = event.getX();
			float scale = context.getResources().getDisplayMetrics().density;
			float delta = (targetX - myPrevMoveX) * scale * 0.01f;
			myPrevMoveX = (int) event.getX();

			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			myPrevMoveX = 0;
		}
	}

	private boolean isKillPossible(float x, float y) {
		boolean killPossible = false;
		int height = myRedDrawBuffer.getHeight();
		int width = myRedDrawBuffer.getWidth();
		if (x < 0 || x > width || y < 0 || y > height) {
			Logger.v(LOG_TAG, "DW reject. Reason - image dims");
		} else {
			int color = myRedDrawBuffer.getPixel((int) x, (int) y);
			if (color == RED) {
				Logger.v(LOG_TAG, "DW reject. Reason - color");
			} else {
				killPossible = true;
			}
		}
		return killPossible;
	}

	/**
	 * Returns true for any event with exactly two pointers, even when no pan happens, so the
	 * caller cancels drawing. getX and getY read the first pointer. A pointer lift sets PRE_END so
	 * that the remaining finger cannot draw.
	 */
	private boolean handleDragGesture(MotionEvent event) {
		boolean handled = true;
		if (event.getPointerCount() != 2) {
			handled = false;
		} else {
			final float x = event.getX();
			final float y = event.getY();
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				myMotionType = MotionType.PRE_END;
			} else {
				switch (myMotionType) {
					case END:
						myScaleListener.myLastFocusX = x;
						myScaleListener.myLastFocusY = y;
						myMotionType = MotionType.DRAG;
						break;
					case DRAG:
						// The two translations cancel out except for the focus shift: a last x of
						// 100 and a current x of 130 moves the view 30 pixels right.
						myDragMatrix.reset();
						myDragMatrix.postTranslate(-x, -y);
						final float focusShiftX = x - myScaleListener.myLastFocusX;
						final float focusShiftY = y - myScaleListener.myLastFocusY;
						myDragMatrix.postTranslate(focusShiftX + x, focusShiftY + y);
						myScaleListener.myLastFocusX = x;
						myScaleListener.myLastFocusY = y;
						myDrawMatrix.postConcat(myDragMatrix);
						myDrawMatrix.invert(myInvertedDrawMatrix);
						invalidate();
						break;
				}
			}
		}

		return handled;
	}

	/**
	 * Reused for every pan step; it is reset before each use.
	 */
	private Matrix myDragMatrix = new Matrix();

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws into the screen buffer under the draw matrix, then copies the buffer to the canvas
		// without the matrix.
		if (hasPhoto) {
			final Canvas bufferCanvas = myScreenBufferCanvas;
			bufferCanvas.drawColor(Color.WHITE);
			bufferCanvas.save();
			bufferCanvas.concat(myDrawMatrix);

			if (undoHolder != null) {
				Bitmap photoBitmap = myPhoto;
				if (myIsPreviewModeOn) {
					// The blurred preview is built once and kept until preview is turned off, when
					// the reference is cleared; the ambient-light filter multiplies each colour
					// channel.
					if (myCachedPreviewPhoto == null) {
						myCachedPreviewPhoto = drawPreviewBlurredPhoto(photoBitmap);
					}
					LightingColorFilter f = new LightingColorFilter(myAmbientLight, 0);
					myCanvasPhotoPaint.setColorFilter(f);
					bufferCanvas.drawBitmap(myCachedPreviewPhoto, myPaddingX, myPaddingY, myCanvasPhotoPaint);
					bufferCanvas.restore();
					return;
				}

				myCachedPreviewPhoto = null;
				myCanvasPhotoPaint.setColorFilter(null);
				if (myEditorCache != null) {
					bufferCanvas.drawBitmap(myEditorCache, myPaddingX, myPaddingY, null);
				}
                // The red buffer is cleared and refilled with the colour-kill overlay on every
                // frame while that overlay is visible.
                if (myColorKillerHolder.isVisible() && !myColorKillerHolder.isEmpty()) {
                    myRedDrawBuffer.eraseColor(Color.TRANSPARENT);
                    drawColorKillPreview(myRedDrawBufferCanvas, true);
                    bufferCanvas.drawBitmap(myRedDrawBuffer, myPaddingX, myPaddingY, myRedCanvasPathPaint);
                }
				// The magnifier samples the screen buffer that is being drawn and uses the
				// inverted matrix to locate its source area.
				if (myMagnifyGlassDrawable != null) {
					myMagnifyGlassDrawable.setInvertedMatrix(myInvertedDrawMatrix);
					myMagnifyGlassDrawable.setShaderBitmap(myScreenBufferBitmap);
					myMagnifyGlassDrawable.draw(bufferCanvas);
				}
			}
			bufferCanvas.restore();
			canvas.drawBitmap(myScreenBufferBitmap, 0, 0, myScreenBufferBitmapPaint);
		}
	}

	/**
	 * With live set, the selection mask is drawn behind the existing content; the path in progress
	 * is shifted into bitmap space for drawing and shifted back, because touch handling keeps it
	 * in padded space.
	 */
	private void drawColorKillPreview(Canvas targetCanvas, boolean live) {
		if (myColorKillerHolder.isVisible() && !myColorKillerHolder.isEmpty()) {
			if (!myColorKillerHolder.isSessionEmpty()) {
				if (live) {
					targetCanvas.drawBitmap(myColorKillerHolder.drawMask(), 0, 0, myColorKillerMaskPaint);
				}
				targetCanvas.drawBitmap(myColorKillerHolder.drawPath(), 0, 0, null);
				myDrawPath.offset(-myPaddingX, -myPaddingY);
				myColorKillerHolder.drawPathInProgress(targetCanvas, myDrawPath, myDrawPaint);
				myDrawPath.offset(myPaddingX, myPaddingY);
			} else {
				targetCanvas.drawBitmap(myColorKillerHolder.drawPath(), 0, 0, null);
			}
		}
	}


	/**
	 * SRC_OUT keeps the photo only where the target is still transparent: a pixel under no mark
	 * stays unchanged, a fully opaque mark removes it, and a half-transparent mark leaves it half
	 * transparent. Each call allocates a new bitmap.
	 */
	private Bitmap drawPreviewPhoto(final Bitmap bitmap) {
		Bitmap targetBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// transparent background
		targetBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(targetBitmap);
		Paint maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		drawRedCache(canvas);
		drawColorKillPreview(canvas, false);
		canvas.drawBitmap(bitmap, 0, 0, maskPaint);

		return targetBitmap;
	}

	/**
	 * Redraws the photo, then the red buffer at the red paint's alpha, then the fade layer in
	 * COLOR_KILL_AREA. In SIMPLE_EDIT the stroke in progress is first added to the red buffer,
	 * clipped to its bounds.
	 */
	private void buildEditorCache() {
		if (myEditorCache == null) {
			myEditorCache = Bitmap.createBitmap(myPhotoWidth, myPhotoHeight, Bitmap.Config.ARGB_8888);
			myEditorCacheCanvas = new Canvas(myEditorCache);
		}
		myEditorCacheCanvas.drawBitmap(myPhoto, 0, 0, myCanvasPhotoPaint);

		drawRedPaths();

		if (myState == State.SIMPLE_EDIT) {
			myDrawPath.offset(-myPaddingX, -myPaddingY);

			myRedDrawBufferCanvas.save();
			myDrawPath.computeBounds(myPathClipRect, true);
			float strokeOffset = myDrawPaint.getStrokeWidth() + 1;
			// Grows the clip by the stroke width plus one on each side: bounds (10,10,20,20) with
			// width 50 become (-41,-41,71,71).
			myPathClipRect.union(myPathClipRect.left - strokeOffset, myPathClipRect.top - strokeOffset, myPathClipRect.right + strokeOffset, myPathClipRect.bottom + strokeOffset);
			myRedDrawBufferCanvas.clipRect(myPathClipRect, Region.Op.REPLACE);
			myRedDrawBufferCanvas.drawPath(myDrawPath, myDrawPaint);
			myRedDrawBufferCanvas.restore();

			myDrawPath.offset(myPaddingX, myPaddingY);
		}
		myEditorCacheCanvas.drawBitmap(myRedDrawBuffer, 0, 0, myRedCanvasPathPaint);

		if (myState == State.COLOR_KILL_AREA) {
			if (myFadeBmp != null) {
				myEditorCacheCanvas.drawBitmap(myFadeBmp, 0, 0, myPzCanvasPathPaint);
			}
		}
	}

	private Bitmap drawPreviewBlurredPhoto(final Bitmap bitmap) {
		final Bitmap bmp = drawPreviewPhoto(bitmap);
		// Keeps a sharp copy of the cut-out before the source is scaled and recycled.
		final Bitmap homePreviewBackgroundBitmap = bmp.copy(bmp.getConfig(), true);
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		// make bitmap smaller so we could stretch it with offset
		// to emulate blur effect
		final Bitmap smallBitmap = Bitmap.createScaledBitmap(bmp, width / 2, height / 2, true);
		bmp.recycle();
		final Bitmap scaleBitmap = Bitmap.createScaledBitmap(smallBitmap, width, height, true);
		smallBitmap.recycle();

		Canvas homePreviewBackgroundCanvas = new Canvas();
		homePreviewBackgroundCanvas.setBitmap(scaleBitmap);

		final Paint maskPaint = new Paint();
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		// SRC_ATOP keeps the blurred alpha but paints the sharp colours inside it, so only the
		// edges of the cut-out look soft.
		homePreviewBackgroundCanvas.drawBitmap(homePreviewBackgroundBitmap, 0, 0, maskPaint);

		homePreviewBackgroundBitmap.recycle();

		return scaleBitmap;
	}

	/**
	 * Restores the buffer from undoHolder only when no stroke is in progress; during a stroke the
	 * buffer keeps the stroke drawn so far.
	 */
	private void drawRedPaths() {
		if (myDrawPath.isEmpty()) {
			myRedDrawBuffer.eraseColor(Color.TRANSPARENT);
			drawRedCache(myRedDrawBufferCanvas);
		}
	}

	private void drawRedCache(Canvas canvas) {
		Bitmap redPath = undoHolder.drawRedBitmap();
		if (redPath != null) {
			canvas.drawBitmap(redPath, 0, 0, null);
		}
	}

	/**
	 * Acts only in COLOR_KILL_PIXEL: it moves to COLOR_KILL_AREA and replaces the fade bitmap with
	 * a grayed version of the given mask.
	 */
	private void initFadeBmp(Bitmap bmp) {
		if (myState == State.COLOR_KILL_PIXEL) {
			myState = State.COLOR_KILL_AREA;

			if (myFadeBmp != null) {
				myFadeBmp.recycle();
			}

			myFadeBmp = ImageProcessing.grayOut(bmp, RED, FADE_COLOR);
			buildEditorCache();
		}
	}

	public void saveColorKillResults() {
		myColorKillerHolder.endColorKillSession();
	}

	/**
	 * Closes any open colour-kill session before switching to pixel picking.
	 */
	public void startColorKillPixel() {
		myColorKillerHolder.endColorKillSession();
		resumeColorKillPixel();
	}

	public void resumeColorKillPixel() {
		setBrushType(BrushType.COLOR_KILLER);
		buildEditorCache();
	}

	/**
	 * Only COLOR_KILL_PIXEL moves to COLOR_KILL_AREA; other states are kept and only the brush
	 * changes to the pen.
	 */
	public void startColorKillArea() {
		if (myState == State.COLOR_KILL_PIXEL) {
			myState = State.COLOR_KILL_AREA;
		}
		setBrushType(BrushType.PEN);
		buildEditorCache();
	}

	/**
	 * Enters COLOR_KILL_AREA from any state, so later strokes remove parts of the selection.
	 */
	public void startColorKillAreaEraser() {
		myState = State.COLOR_KILL_AREA;
		setBrushType(BrushType.ERASER);
		buildEditorCache();
	}

	public void setBrushType(BrushType type) {
		Logger.v(LOG_TAG, "setBrushType: type=%s", type);
		invalidate();

		// Only ERASER and PEN leave COLOR_ERASER; picking another brush such as SKY while erasing
		// keeps touches going to the sky eraser.
		if (myState == State.COLOR_ERASER) {
			switch (type) {
				case ERASER:
				case PEN:
					myState = State.SIMPLE_EDIT;
					break;
			}
		}

		// COLOR_KILLER and HORIZON leave both paint colours unchanged; SMART_ERASER and
		// COLOR_KILLER are the only types that set a new state.
		switch (type) {
			case LAND:
				myDrawPaint.setColor(LAND_BRUSH_COLOR);
				myMaskPaint.setColor(RED);
				break;
			case SKY:
				myDrawPaint.setColor(SKY_BRUSH_COLOR);
				myMaskPaint.setColor(RED);
				break;
			case PEN:
				myDrawPaint.setColor(PEN_BRUSH_COLOR);
				myMaskPaint.setColor(RED);
				break;
			case SMART_ERASER:
				myDrawPaint.setColor(SMART_ERASER_BRUSH_COLOR);
				myMaskPaint.setColor(RED);
				myState = State.COLOR_ERASER;
				break;
			case COLOR_KILLER:
				myState = State.COLOR_KILL_PIXEL;
				break;
			case PROBLEM_ZONE:
				myDrawPaint.setColor(PROBLEM_ZONE_BRUSH_COLOR);
				myMaskPaint.setColor(RED);
				break;
			case ERASER:
				myDrawPaint.setColor(ERASER_BRUSH_COLOR);
				myMaskPaint.setColor(RED);
				break;
			case PROBLEM_ZONE_ERASER:
				myDrawPaint.setColor(ERASER_BRUSH_COLOR);
				myMaskPaint.setColor(RED);
				break;
		}
		myIsInHorizonMode = type == BrushType.HORIZON;
		Logger.v("BRUSH TYPE", "is set to " + type);
		myBrushType = type;

		invalidate();
	}

	private boolean isMagnifyGlassNeeded() {
		boolean result;
		switch (myState) {
			case COLOR_KILL_PIXEL:
			case COLOR_ERASER:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * With one command or none, the session is not committed to undoHolder; in every case
	 * colour-killer mode is then turned off and the session is discarded.
	 */
	public void commitColorKill() {
		if (myColorKillerHolder.getSize() > 1) {
			undoHolder.commitColorKill(myColorKillerHolder.getResult());
		}
		disableColorKillerMode();
	}

	/**
	 * Keeps the stored focus point at the view centre when the size changes. Example: focus x 500
	 * and width 1200 give dx -100, so at zoom 2 the matrix moves 50 to the right.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		Logger.v(this.getClass().getCanonicalName(), String.format("onMeasure w: %d h: %d; scale: %f", width, height, myScaleFactor));
		if (myPhoto != null) {

			if (myFocusPoint == null) {
				myFocusPoint = new Point(width / 2, height / 2);
			}

			int dx = myFocusPoint.x - width / 2;
			int dy = myFocusPoint.y - height / 2;
			myFocusPoint.x -= dx;
			myFocusPoint.y -= dy;
			myDrawMatrix.postTranslate(-dx / myScaleFactor, -dy / myScaleFactor);
			myDrawMatrix.invert(myInvertedDrawMatrix);
		}
	}

	/**
	 * Resets undo history, cache and matrices, then sizes the red buffer to the bitmap and centres
	 * the bitmap on the screen through padding before zoom. Padding can be negative: a 2000-wide
	 * bitmap on a 1080-wide screen gives -460.
	 */
	public void setPhoto(Bitmap bitmap) {
		Logger.v(LOG_TAG, "setPhoto: %s", bitmap);
		if (undoHolder != null) {
			undoHolder.recycleBitmaps();
		}
		undoHolder = new UndoHolderImplNew();
		if (myEditorCache != null) {
			myEditorCache.recycle();
			myEditorCache = null;
		}
		myDrawMatrix = new Matrix();
		myInvertedDrawMatrix = new Matrix();
		myScaleListener.reset();

		// The blank bitmap goes to undoHolder, and a separate mutable copy becomes the red buffer,
		// so drawing into the buffer does not change the undo holder's bitmap.
		Bitmap initialRedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		myRedDrawBuffer = initialRedBitmap.copy(Bitmap.Config.ARGB_8888, true);
		myRedDrawBuffer.eraseColor(Color.TRANSPARENT);
		myRedDrawBufferCanvas = new Canvas(myRedDrawBuffer);
		mySkyColorEraser = new SkyColorEraser(getSkyEraserStrokeWidth());
		mySkyColorEraser.setUndoHolder(undoHolder);

		int maxHeight = myScreenHeight;
		int maxWidth = myScreenWidth;
		myScaleFactor = ImageProcessing.getScaleFactor(bitmap, maxWidth, maxHeight);
		{
			// Zooms around the screen centre, where the padded photo is centred.
			myDrawMatrix.postScale(myScaleFactor, myScaleFactor, maxWidth / 2, maxHeight / 2);
			myDrawMatrix.invert(myInvertedDrawMatrix);
		}
		initScreenBuffer(maxWidth, maxHeight);
		myScreenCenter = new float[] {
				maxWidth / 2, maxHeight / 2
		};
		myPhoto = bitmap;
		undoHolder.initRedBitmap(initialRedBitmap);

		myPaddingY = (myScreenHeight - bitmap.getHeight()) / 2;
		myPaddingX = (myScreenWidth - bitmap.getWidth()) / 2;

		myPhotoHeight = bitmap.getHeight();
		myPhotoWidth = bitmap.getWidth();
		myPhotoRect = new Rect(0, 0, myPhotoWidth, myPhotoHeight);
		myPhotoRectF = new RectF(0, 0, myPhotoWidth, myPhotoHeight);
		// Same fit calculation on a screen reduced by a tenth on each axis, for example 1080x1920
		// becomes 972x1728, and used as the smallest zoom allowed.
		myMinScaleFactor = ImageProcessing.getScaleFactor(bitmap, maxWidth - maxWidth / 10, maxHeight - maxHeight / 10);

		Logger.v("SkyEraser", "Photo width: " + myPhotoWidth + " height: " + myPhotoHeight);
		// Touches are handled only from this point on.
		hasPhoto = true;
		buildEditorCache();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Logger.v(LOG_TAG, "onSizeChanged: w=%d, h=%d", w, h);
		// Replaces the screen-size buffer that setPhoto allocated with one matching the laid-out
		// view.
		initScreenBuffer(w, h);
	}

	private void initScreenBuffer(int w, int h) {
		if (myScreenBufferBitmap != null) {
			myScreenBufferBitmap.recycle();
		}
		// A new buffer is allocated only for positive sizes.
		if (w > 0 && h > 0) {
			myScreenBufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			myScreenBufferBitmap.eraseColor(Color.TRANSPARENT);
			myScreenBufferBitmapPaint = new Paint();
			myScreenBufferBitmapPaint.setAntiAlias(true);
			myScreenBufferCanvas = new Canvas(myScreenBufferBitmap);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public BrushType getBrushType() {
		return myBrushType;
	}

	public void setScreenHeight(int screenHeight) {
		myScreenHeight = screenHeight;
	}

	public void setScreenWidth(int screenWidth) {
		myScreenWidth = screenWidth;
	}

	public boolean hasPhoto() {
		return hasPhoto;
	}

	public float getPhotoY() {
		return myPaddingY;
	}

	public float getPhotoX() {
		return myPaddingX;
	}

	public float getPhotoHeight() {
		// Maps the point (photo width, photo height) through the draw matrix without adding the
		// padding, so the result is a screen coordinate, not a scaled length.
		float[] p = new float[] {
				myPhotoWidth, myPhotoHeight
		};
		myDrawMatrix.mapPoints(p, p);
		return p[1];
	}

	public void setColorKillerCallback(ColorKillerCallback colorKillerCallback) {
		this.myColorKillerCallback = colorKillerCallback;
	}

	public void setPzMode(boolean b) {
		myIsInPzMode = b;
	}

	public boolean isInPzMode() {
		return myIsInPzMode;
	}

	public int getMaskColor() {
		return Color.YELLOW;
	}

	public boolean isInColorKillerAreaState() {
		return myState == State.COLOR_KILL_AREA;
	}

	public Bitmap getPhoto() {
		return myPhoto;
	}

	public Bitmap getReleasePhoto() {
		// Returns a new cut-out bitmap on each call; the caller owns it.
		return drawPreviewPhoto(myPhoto);
	}

	public Bitmap getReleaseMask() {
		// Returns the live buffer itself, so later drawing or clearing in this view also changes
		// what the caller holds.
		return myRedDrawBuffer;
	}

	public void setColorsView(ColorsView colorsView) {
		myColorsView = colorsView;
	}

	/**
	 * Swaps the x and y of the screen centre, maps the new centre back through the inverted
	 * matrix, and pans by its offset from the old centre: a centre of (540,960) becomes (960,540).
	 */
	public void adjustPhoto() {
		if (hasPhoto()) {
			myGlobalFocusPoint = myScreenCenter.clone();

			myScreenCenter = new float[] {
					myScreenCenter[1], myScreenCenter[0]
			};

			float[] offsetPoint = myScreenCenter.clone();
			myInvertedDrawMatrix.mapPoints(offsetPoint, offsetPoint);

			offsetPoint[0] -= myGlobalFocusPoint[0];
			offsetPoint[1] -= myGlobalFocusPoint[1];

			myDrawMatrix.postTranslate(offsetPoint[0], offsetPoint[1]);
			myDrawMatrix.invert(myInvertedDrawMatrix);
		}
	}

	public void setReleaseMask(Bitmap releaseMask) {
		myRedDrawBuffer = releaseMask;
	}

	public void setDefaultMask(Bitmap newRedBitmap) {
		// A null mask is ignored and leaves the cached red bitmap as it was.
		if (newRedBitmap != null) {
			undoHolder.setCachedRedBitmap(newRedBitmap);
			buildEditorCache();
		}
	}

	public void setColorKillerUiCallback(Callback onColorKillUiCallback) {
		this.myOnColorKillUiCallback = onColorKillUiCallback;
	}

	/**
	 * Passed as the multiply colour of the LightingColorFilter used in preview.
	 */
	public void setAbmbientLight(int ambientLight) {
		myAmbientLight = ambientLight;
	}

	public float getPhotoWidth() {
		float[] p = new float[] {
				myPhotoWidth, myPhotoHeight
		};
		myDrawMatrix.mapPoints(p, p);
		return p[0];
	}

	public void setHorizonLevel(int level) {
		myHorizonLevel = level;
	}

	public void setHorizonChangeCallback(HorizonChangeCallback horizonChangeCallback) {
		myHorizonChangeCallback = horizonChangeCallback;
	}

	/**
	 * Adds a finished pick's mask to the session, starting one if needed; myState is not changed,
	 * because setBrushType(PEN) leaves only COLOR_ERASER.
	 */
	public void onColorKillPixelSelected(Bitmap mask) {
		myIsColorKillerMode = true;
		if (!myColorKillerHolder.isSessionStarted()) {
			myColorKillerHolder.startColorKillSession();
		}
		myColorKillerHolder.addMask(mask);
		if (myColorsView != null) {
			myColorsView.setVisibility(VISIBLE);
		}
		myColorKillerHolder.setVisible(true);

		buildEditorCache();
		setBrushType(BrushType.PEN);
		if (myOnColorKillUiCallback != null) {
			myOnColorKillUiCallback.onSelectAreaModeEnabled();
		}
		invalidate();
	}

	/**
	 * Starts area refining from an initial mask: in COLOR_KILL_PIXEL the state becomes
	 * COLOR_KILL_AREA and the fade layer is built from that mask before the holder is initialised.
	 */
	public void turnIntoColorKillerMode(Bitmap initialMask) {
		setBrushType(BrushType.PEN);
		invalidate();
		myIsColorKillerMode = true;
		if (myState == State.COLOR_KILL_PIXEL) {
			myState = State.COLOR_KILL_AREA;
			if (myFadeBmp != null) {
				myFadeBmp.recycle();
			}
			myFadeBmp = ImageProcessing.grayOut(initialMask, RED, FADE_COLOR);
		}
		myColorKillerHolder.init(initialMask);
		initFadeBmp(initialMask);
		if (myOnColorKillUiCallback != null) {
			myOnColorKillUiCallback.onSelectAreaModeEnabled();
		}
		if (myColorsView != null) {
			myColorsView.setVisibility(VISIBLE);
		}
		myColorKillerHolder.setVisible(true);
		buildEditorCache();
	}

	public State getState() {
		return myState;
	}

	public void setOnEditEventListener(OnEditEventListener editEventListener) {
		this.myEditEventListener = editEventListener;
	}

	public ColorsView getColorsView() {
		return myColorsView;
	}

	public boolean isPixelSelected() {
		// True once the colour-killer history holds at least one command.
		return myColorKillerHolder != null && myColorKillerHolder.getSize() > 0;
	}

	public interface OnEditEventListener {
		/**
		 * Called for each touch event that reaches mask drawing, not once per stroke.
		 */
		void onDrawingEdit();
	}

	/**
	 * Turns pinch steps into changes of myDrawMatrix and shares myLastFocusX and myLastFocusY with
	 * handleDragGesture, so a pan and a pinch continue from the same focus.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float myLastFocusX = 0;
		private float myLastFocusY = 0;

		/**
		 * A step that would take the zoom below myMinScaleFactor or above MAX_SCALE_FACTOR is
		 * skipped as a whole, so neither the zoom nor the matrix changes.
		 */
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			float initialScaleFactor = myScaleFactor;
			float sF = initialScaleFactor;
			sF *= scaleFactor;
			if (sF < myMinScaleFactor || sF > MAX_SCALE_FACTOR) {
				return true;
			}
			myScaleFactor *= scaleFactor;
			float currentFocusX = detector.getFocusX();
			float currentFocusY = detector.getFocusY();

			// Scales around the current focus and also pans by how far the focus moved. With
			// factor 1.1 and focus moving from x 500 to 510, x maps to 1.1 * (x - 510) + 520.
			final Matrix scalePoint = new Matrix();
			// move the point to the origin
			scalePoint.postTranslate(-currentFocusX, -currentFocusY);
			// scale relative to the origin
			scalePoint.postScale(scaleFactor, scaleFactor);
			// fix focus shift
			float focusShiftX = currentFocusX - myLastFocusX;
			float focusShiftY = currentFocusY - myLastFocusY;
			// move point back from the origin
			scalePoint.postTranslate(focusShiftX + currentFocusX, focusShiftY + currentFocusY);

			myLastFocusX = currentFocusX;
			myLastFocusY = currentFocusY;

			myDrawMatrix.postConcat(scalePoint);
			myDrawMatrix.invert(myInvertedDrawMatrix);

			invalidate();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// The gesture is not finished until the next ACTION_UP turns PRE_END into END.
			myMotionType = MotionType.PRE_END;
			Logger.v(LOG_TAG, "onScaleEnd: MotionType has been set to PRE_END. myScaleFactor=%f", myScaleFactor);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			myMotionType = MotionType.SCALE;
			Logger.v(LOG_TAG, "onScaleBegin: MotionType has been set to SCALE");
			// Recording the focus here makes the first onScale step's focus shift zero.
			myLastFocusX = detector.getFocusX();
			myLastFocusY = detector.getFocusY();
			return super.onScaleBegin(detector);
		}

		/**
		 * Called by setPhoto so that a new photo does not inherit the focus of the previous one.
		 */
		public void reset() {
			myLastFocusX = 0;
			myLastFocusY = 0;
		}
	}

	public enum BrushType {
		SKY, LAND, COLOR_KILLER, PROBLEM_ZONE, PEN, ERASER, PROBLEM_ZONE_ERASER, HORIZON, SMART_ERASER;
	}

	public interface Callback {
		void onSelectAreaModeDisabled();

		void onSelectAreaModeEnabled();

		void onPathDrawn();

		void onColorKillFinished();

		void onColorKillStarted();
	}

	public static enum State {
		/**
		 * SIMPLE_EDIT paints the red mask, COLOR_KILL_PIXEL picks a colour, COLOR_KILL_AREA
		 * refines the selection with strokes, and COLOR_ERASER sends touches to the sky colour
		 * eraser.
		 */
		SIMPLE_EDIT, COLOR_KILL_PIXEL, COLOR_KILL_AREA, COLOR_ERASER
	}

	private class PixelHolder {
		int myColor;

		public PixelHolder(int color) {
			myColor = color;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = true;
			if (o == this) {
				result = true;
			} else if (!(o instanceof PixelHolder)) {
				result = false;
			} else {
				PixelHolder other = (PixelHolder) o;
				if (myColor != other.myColor) {
					result = false;
				}
			}
			return result;
		}
	}

	private class PointsHolder {
		int[] myXHolder;
		int[] myYHolder;
	}
}
