/*
 * Builds and lays out a scrollable, parallax-aware landscape scene on a YoStage. A root part holds
 * a land part, and subclasses hook in through the do* methods. The expected order is: construct,
 * init (prepares the horse and cow atlas load tasks and initialises the root part),
 * createPreloadTask, then attach to a host. Detach undoes the subscriptions, and dispose frees the
 * atlases and sources. Layout derives a content scale from the viewport, stage width range,
 * orientation info and parallax radius, then places the land, sizes the sky model and computes
 * scroll limits. Scrolling and device tilt feed parallax offsets, which reflectParallax pushes to
 * leaf parts and projectShiftAtDistance and sun sampling reuse.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.display.DisplayUtil;
import rs.lib.display.MovieClipSetSource;
import rs.lib.display.RsBox;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Point;
import rs.lib.pixi.Size;
import rs.lib.pixi.Texture;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

import yo.lib.animals.horse.Horse;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.HouseSmokePart;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.model.SkyModel;

/**
 * base landscape class
 * 
 */
public class Landscape extends RsBox implements ILandscapeModel {
	/**
	 * Default for myFlashScale, which getVectorScale returns as the multiplier for every parallax
	 * radius and vector calculation.
	 */
	static public final float DEFAULT_FLASH_SCALE = 1.3333334f; 
	/**
	 * When true, addHouseSmokePart returns without creating a part; being static, it affects every
	 * landscape.
	 */
	static public boolean DISABLE_SMOKE = false;

	/**
	 * Set by init; layout, parallax checks and getStageModel dereference it, so none of them may
	 * run before init.
	 */
	protected YoStage myYoStage;

	// concerning content package-cascaded path and resolution
	public LandscapeInfo info;
	/**
	 * Taken from info.getDirUrl() in init; getTextureDir appends textureDpiDir to it.
	 */
	public String dir;
	public String textureDpiDir;
	
	// if given at activating landscape
	protected ILandscapeHost myHost;

	// public properties

    public Signal onContentErrorChange = new Signal();
    public Signal onHostEvent = new Signal();
    /**
     * Dispatched with a null event when notifyOnSeasonLoadFinish brings the season load counter
     * back to zero.
     */
    public Signal onSeasonLoadFinish = new Signal();
	/**
	 * Dispatched with null after every reflectParallax pass over the part tree.
	 */
	public Signal onParallaxChange = new Signal();

    // public configurable parts
    public SkyLine skyLine = null;

	// content visuals
	protected LandscapeRootPart myRootPart;
	/**
	 * Created in the constructor as a child of myRootPart; its width, height, horizon level and
	 * display object are the reference for all layout, scroll and parallax math.
	 */
	protected LandPart myLandPart;

    /**
     * Divisor that turns a child's pseudoZ into the distance compared in nestAtDistance.
     */
    public float pixelsPerMeter = 1;

	/**
	 * Current content error; setContentError notifies listeners only when the reference changes.
	 */
	private Exception myContentError;

	/**
	 * Starts paused with a 200 by 200 placeholder viewport until setViewport is called, and builds
	 * the part tree so the land part exists before init runs.
	 */
	public Landscape() {
		myIsPlay = false;
		myViewportWidth = 200;
		myViewportHeight = 200;

		myRootPart = new LandscapeRootPart(this);

		// general land part
		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
	}

	/**
	 * initialize landscape
	 */
    private TextureAtlasLoadTask[] myHorseAtlasTasks;
    /**
     * Index 0 is the horse set and index 1 the cow set, parallel to myHorseAtlasTasks; entries
     * stay null until requestHorseSource builds them.
     */
    private MovieClipSetSource[] myHorseSources;
	/**
	 * Must run before attach or layout, since it sets myYoStage, info and dir; the root part is
	 * initialised before doInit so subclass overrides see it ready.
	 */
	public final void init(YoStage yoStage, LandscapeInfo info) {
		
		myYoStage = yoStage;
		this.info = info;
		dir = info.getDirUrl();

		myContentScale = 1;

		// Devices with ui dpi id 2, 3 or 4 all load the atlases at dpi id 3; any other device
		// leaves -1 on the tasks.
		int dpiId = -1;
		if (DeviceProfile.uiDpiId == 4
				|| DeviceProfile.uiDpiId == 3
				|| DeviceProfile.uiDpiId == 2) {
			dpiId = 3;
		}

        // Only the load tasks are created here; nothing starts until requestHorseSource asks for
        // an atlas.
        myHorseAtlasTasks = new TextureAtlasLoadTask[2];
        myHorseSources = new MovieClipSetSource[2];

		TextureAtlasLoadTask task = new TextureAtlasLoadTask(yoStage.getRenderer(), "horse");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[0] = task;

		task = new TextureAtlasLoadTask(yoStage.getRenderer(), "cow");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[1] = task;

		myRootPart.init();
		
		doInit();
	}

	/**
	 * method for overriding the init
	 */
	protected void doInit() {
	}

    /**
     * contribute parts, if any, to preload task
     *
     * @param yoStage
     */
    public final Task createPreloadTask(YoStage yoStage) {

        // Root part contributions are added before the subclass's, and the returned task is not
        // started here.
        CompositeTask  preload = new CompositeTask();
        preload.setName(preload.getName() + "Landscape, " + name);
        myRootPart.contributePreloadTask(preload, yoStage);
        doContributePreloadTask(preload, yoStage);

        return preload;
    }


	/**
	 * dispose landscape resources
	 */
	@Override
	protected void doDispose() {

		// Each atlas is disposed only if it loaded. The arrays are then nulled, so an atlas
		// callback arriving later finds myHorseSources null and answers null instead of storing a
		// source.
		TextureAtlas horseAtlas = myHorseAtlasTasks[0].getAtlas();
		if (horseAtlas != null) {
			horseAtlas.dispose();
		}
		horseAtlas = myHorseAtlasTasks[1].getAtlas();
		if (horseAtlas != null) {
			horseAtlas.dispose();
		}
		myHorseAtlasTasks = null;

        MovieClipSetSource source = myHorseSources[0];
        if (source != null) {
            source.dispose();
        }
        source = myHorseSources[1];
        if (source != null) {
            source.dispose();
        }
        myHorseSources = null;
		super.doDispose();
	}

	////////////////
	// attach / detach from the stage
	////////////////
	
	@Override
	protected void doContentPlay(boolean isPlay) {
		// Play state is forwarded to the whole part tree through the root part.
		myRootPart.setPlay(isPlay);
	}

	public final void attach(ILandscapeHost host) {
        // Keeps the current info, so this path does not subscribe to info or option changes.
        attach(host, null);
    }

	/**
	 * attach landcape to the stage
	 * @param host
     * @param info
	 */
	public final void attach(ILandscapeHost host, LandscapeInfo info) {
		myHost = host;

		// Marks layout dirty so the next pass runs against the new host; doLayout returns early
		// while no host is set.
		invalidate();

		doAttach();

        myRootPart.attach();

		// A non-null info replaces the one from init, and its change and options-change signals
		// are subscribed.
		if (info != null) {
            this.info = info;
            this.info.onChange.add(onInfoChange);
            this.info.getOptions().onChange.add(onOptionsChange);
        }
        // The stage model subscription is the last step of attach and the first to be removed in
        // detach.
        getStageModel().onChange.add(onStageModelChange);
	}

	/**
	 * detach landscape from stage
	 */
	public final void detach() {

        // Unsubscribes in reverse order of attach, then clears the host before doDetach, so
        // subclass code in doDetach sees getHost() return null.
        getStageModel().onChange.remove(onStageModelChange);
		if (info != null) {
            this.info.onChange.remove(onInfoChange);
            this.info.getOptions().onChange.remove(onOptionsChange);
        }
		myRootPart.detach();

		myHost = null;

		doDetach();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// dispose the whole visuals
		myRootPart.dispose();
	}
	
	//////////////
	// subclass api
	//////////////
	/**
	 * method for overriding preload contribution
	 */
	protected void doContributePreloadTask(CompositeTask preload, YoStage yoStage) {
	}

	/**
	 * Runs after the host is stored and invalidate is called, but before the root part attaches.
	 */
	protected void doAttach() {
		
	}
	
	/**
	 * method for overriding detach
	 */
	protected void doDetach() {
	}

    /**
     * Unwraps the YoStageModelDelta from the DeltaEvent and hands it first to the subclass, then
     * to the root part. Any exception is reported through D.crash with its stack trace instead of
     * reaching the model's dispatcher.
     */
    private EventListener onStageModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)(event)).delta;
            try {
                doStageModelChange(delta);
                myRootPart.stageModelChange(delta);
            }
            catch (Exception e) {
                D.crash("Landscape.onStageModelChange(), landscape=" + this + ", errorId=" + e.getMessage()
                        + "\nstack trace...\n" + RsUtil.formatStackTrace(e));
            }
        }
    };

    protected void doStageModelChange(YoStageModelDelta delta) {
    }

	////////////////
	// viewport
	////////////////

	protected int myViewportWidth;
	/**
	 * Width smaller than height means portrait in doLayout.
	 */
	protected int myViewportHeight;

	public float getViewportWidth() {
		return myViewportWidth;
	}
	
	public float getViewportHeight() {
		return myViewportHeight;
	}

	/**
	 * set landscape view size
	 * @param viewportWidth portrait mode if width < height
	 * @param viewportHeight
	 */
	public final void setViewport(int viewportWidth, int viewportHeight) {
		// Returns before invalidating when the size is unchanged, so repeated calls with the same
		// size cause no layout.
		if (myViewportWidth == viewportWidth && myViewportHeight == viewportHeight) return;
		if (Float.isNaN(viewportWidth) || Float.isNaN(viewportHeight)) {
			D.severe("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight=" + viewportHeight);
			return;
		}
		// orientation can be changed in the layout method
		myViewportWidth = viewportWidth;
		myViewportHeight = viewportHeight;

		invalidate();
	}

	//////////////////
	// layout
	//////////////////

	@Override
	protected void doLayout()
	{
        // Layout waits until content is visible, a host is set and the land part is attached;
        // earlier invalidate calls take effect on the first pass where all three hold.
        if (!isContentVisible()) return;
		if (getHost() == null) return;
		if (!getLand().isAttached()) return;

		boolean isPortrait = (myViewportWidth < myViewportHeight);
		SkyModel sky = getHost().getStageModel().getSkyModel();

        myContentScale = 1;

		// Null orientation info skips the undisclosed-area fit, the pivot drop and the pivot
		// scroll offset below.
		LandscapeInfo.OrientationInfo orientationInfo = isPortrait ? info.getPortraitInfo() : info.getLandscapeInfo();

		int layoutWidth;
        int layoutHeight;
		int landX;
		int landY;

        int landPivotY = 0;

        if (wantSky()) {
            // with sky
            Range xRange = getYoStage().getWidthRange();
            // Scales the land width to the end of the stage width range, e.g. land 1000 wide and
            // range end 1500 give 1.5.
            myContentScale = xRange.getEnd() / myLandPart.getWidth();

            // In landscape orientation with parallax, both horizontal margins are cut from the
            // image width first so they overflow the screen: 1000 minus 2 × 40 × 1.3333334 is
            // about 893, giving a scale of about 1.68 for a 1500 range end.
            if (!isPortrait && myYoStage.isParallaxEnabled()) {
                float imageWidth = myLandPart.getWidth() - myLandParallaxRadiusVector.x * getVectorScale() * 2;
                myContentScale = xRange.getEnd() / imageWidth;
            }

			if (isPortrait) {
				xRange = info.getPortraitXRange();
				if (xRange != null) {
					// The portrait x range's span fills the viewport width, e.g. a 400 px viewport
					// and a 100..600 range give 0.8.
					myContentScale = myViewportWidth / (xRange.getEnd() - xRange.getStart());
				}
			}

			// Fits the undisclosed area into the viewport width and the height above the HUD,
			// taking the smaller scale, but never below the scale at which the land covers the
			// viewport width. Example: viewport 800×1200, HUD 300, area 400×600 at land scale 1
			// gives min(2.0, 1.5) = 1.5, above 0.8 for a 1000-wide land.
			if (orientationInfo != null) {
				Size undisclosedSize = orientationInfo.getUndisclosedSize();
                if (undisclosedSize != null) {
                    // A zero HUD disclosure is only logged; the fit then uses the full viewport
                    // height.
                    if (myYoStage.getHudDisclosureY() == 0) {
                        D.severeStackTrace("myYoStage.getHudDisclosureY() is 0");
                    }
                    // fit the undisclosed area into the space above the hud
                    int availableHeight = myViewportHeight - myYoStage.getHudDisclosureY();
                    myContentScale = myViewportWidth / (undisclosedSize.width * myLandPart.getScale());
                    float scaleY = availableHeight / (undisclosedSize.height * myLandPart.getScale());
                    if (myContentScale > scaleY) {
                        myContentScale = scaleY;
                    }

                    float contentScaleToFitWidth = myViewportWidth / myLandPart.getWidth();
                    if (myContentScale < contentScaleToFitWidth) {
                        myContentScale = contentScaleToFitWidth;
                    }
                }
			}

            // resize and allign with logic considering pivot point
            layoutWidth = (int) (myLandPart.getWidth() * myContentScale);
            layoutHeight = (int) (myLandPart.getHeight() * myContentScale);

			landX = 0;
			// The land bottom is aligned to the viewport bottom; with parallax it is pushed down
			// by the scaled vertical radius so that margin can be revealed.
			landY = myViewportHeight - layoutHeight;
			if (myYoStage.isParallaxEnabled()) {
				landY += myLandParallaxRadiusVector.y * getVectorScale() * myContentScale;
			}

            if (orientationInfo != null) {
                // landPivotY is the screen distance from the pivot to the land bottom, so adding
                // it moves the pivot to the viewport bottom.
                landPivotY = (int)((myLandPart.getHeight() - orientationInfo.getPivot().y * myLandPart.getScale()) * myContentScale);
                landY += landPivotY;
            }

            // sky height, limited by the land sky level range if any
            int skyHeight = myViewportHeight;
            int skyHorizonLevel = myLandPart.getSkyHorizonLevel();
            if (skyHorizonLevel != -1) {
                skyHorizonLevel = (int) (skyHorizonLevel * myContentScale);
                int horizonY = landPivotY + myViewportHeight - layoutHeight + skyHorizonLevel;
                Range skyLevelRange = myLandPart.getSkyLevelRange();
                if (skyLevelRange != null) {
                    int minHorizonY = (int) (skyHorizonLevel + skyLevelRange.getStart() * myContentScale);
                    skyHeight = (int) (skyHorizonLevel + skyLevelRange.getEnd() * myContentScale);
                    if (horizonY < minHorizonY) {
                        horizonY = minHorizonY;
                    }
                    if (horizonY <= skyHeight) {
                        skyHeight = horizonY;
                    }
                } else {
                    skyHeight = horizonY;
                }
                // The layout height changes by how far the sky bottom sits from the scaled horizon
                // level.
                layoutHeight = layoutHeight - skyHorizonLevel + skyHeight;
            }
            if (myYoStage.isParallaxEnabled()) {
                // With parallax the sky extends by twice the scaled vertical radius, covering both
                // tilt extremes.
                skyHeight = (int) (skyHeight + myLandParallaxRadiusVector.y * getVectorScale() * myContentScale * 2);
            }
            // Caps the sky at horizon level plus landY; when the land has no horizon level this
            // cap is landY - 1.
            int maxSkyHeight = skyHorizonLevel + landY;
            if (skyHeight > maxSkyHeight) {
                skyHeight = maxSkyHeight;
            }

            if (sky != null) {
                // The sky model works in its own units. skyScale maps SkyModel.DEFAULT_WIDTH onto
                // the layout width, and the size and sun azimuth width are passed divided by it.
                // Picture-type landscapes use a dpi-based scale instead.
                float skyScale = layoutWidth / SkyModel.DEFAULT_WIDTH;
                if (RsUtil.equal(info.getType(), "picture")) {
                    skyScale = DeviceProfile.dpi / 160 * 1.2f;
                }
                float skyWidth = layoutWidth / skyScale;
                float skyModelHeight = skyHeight / skyScale;
                sky.setScale(skyScale);
                sky.setSize(skyWidth, skyModelHeight);
                sky.setSunAzimuthWidth(getYoStage().getWidthRange().getStart() / skyScale);
            }

        } else {
            // skyless landscape
			// init scale
			float scaleX = myViewportWidth;
			float scaleY = myViewportHeight;
			if (myYoStage.isParallaxEnabled()) {
				scaleY += myLandParallaxRadiusVector.y * getVectorScale() * myContentScale * 2;
				if (!isPortrait) {
					scaleX += myLandParallaxRadiusVector.x * getVectorScale() * 2;
				}
			}
			myContentScale = Math.max(scaleX  / myLandPart.getWidth(), scaleY / myLandPart.getHeight());

            // resize and allign with logic considering pivot point
            layoutWidth = (int) (myLandPart.getWidth() * myContentScale);
            layoutHeight = (int) (myLandPart.getHeight() * myContentScale);

			landX = 0;
			landY = myViewportHeight - layoutHeight;
			if (myYoStage.isParallaxEnabled()) {
				landY += myLandParallaxRadiusVector.y * getVectorScale() * myContentScale;
			}
        }

		myLandPart.getDob().setX(landX);
        myLandPart.getDob().setY(landY);
		myLandPart.getDob().setScaleX(myContentScale);
		myLandPart.getDob().setScaleY(myContentScale);

        // myWidth and myHeight are updated before the root part lays out, so parts see the new
        // size; the resize event is dispatched only afterwards.
        boolean isResized = (myWidth != layoutWidth) || (myHeight != layoutHeight);
        if (isResized) {
            myWidth = layoutWidth;
            myHeight = layoutHeight;
        }

        if (myRootPart.isStarted()) {
            myRootPart.layout();
        }

        // notify resize listeners
        if (isResized) {
            Event e = new Event("resize");
            onResize.dispatch(e);
        }

		// xOver is the scaled horizontal parallax margin kept hidden on each side.
		float xOver = 0;
		if (myYoStage.isParallaxEnabled()) {
			xOver = myLandParallaxRadiusVector.x * getVectorScale() * myContentScale;
		}

        // calculate drag distance
		myXScrollDistance = myLandPart.getWidth() * myContentScale - myViewportWidth	- 2 * xOver;

        // drag distance to handle parallax
		myLandParallaxScrollRadius = myXScrollDistance * myParallaxPercentOfScroll / 2;
		// The scroll range is the scaled land width beyond the viewport and both margins, minus a
		// parallax share split over both ends. Example: land 1000 at scale 1.5, viewport 1200,
		// xOver 0 gives overflow 300, radius 300 × 0.1 / 2 = 15, and distance 270.
		myXScrollDistance = myXScrollDistance - 2 * myLandParallaxScrollRadius;
		// A land narrower than the viewport yields a negative range, which is clamped to no
		// scrolling.
		if (myXScrollDistance < 0) {
			myXScrollDistance = 0;
		}

        // The start is the largest allowed scrollX; valid values run down to start minus distance,
        // -15 to -285 in the example above.
        myXScrollStart = -(xOver + myLandParallaxScrollRadius);

		// A land wider than the viewport starts mid-range (-150 in the example). Any orientation
		// pivot then shifts this by its scaled horizontal offset from the land centre, without the
		// clamp setScroll applies.
		myScrollX = 0;
		if (layoutWidth > myViewportWidth) {
			myScrollX = myXScrollStart - myXScrollDistance / 2;
		}
		if (orientationInfo != null) {
			myScrollX = (myLandPart.getWidth() / 2 - orientationInfo.getPivot().x * myLandPart.getScale()) * myContentScale + myScrollX;
		}
		myLandParallaxScroll = 0;
		reflectParallax();
		}
	
	public void onScroll(float pDeltaX, float pDeltaY) {
		// Drags add to the current scroll; vertical movement is ignored and setScroll clamps the
		// result.
		setScroll(myScrollX + pDeltaX, 0);
	}

	/**
	 * Scroll to the point relative distance
	 * @param ratio
	 */
	public void setScrollXRatio(float ratio) {
		// Ratio 0 maps to the scroll start and 1 to the far end, truncated to int. With start -15
		// and distance 270, ratio 0.5 gives -150.
		setScroll((int)(myXScrollStart - myXScrollDistance * ratio), 0);	
	}
	
	private void setScroll(float scrollX, float scrollY) {
        // Clamps into [start - distance, start], the range computed by doLayout.
        float scrollXmin = myXScrollStart - myXScrollDistance;
        if (scrollX > myXScrollStart) {
            scrollX = myXScrollStart;
        }
        else if (scrollX < scrollXmin) {
            scrollX = scrollXmin;
        }
        myScrollX = scrollX;

        myLandParallaxScroll = 0;
        // A zero range leaves the parallax scroll at 0 and avoids dividing by zero.
        if (myXScrollDistance != 0) {
            // Maps scroll position linearly onto [-radius, +radius]: with start -15, distance 270
            // and radius 15, scroll -15 gives 15, -150 gives 0 and -285 gives -15.
            myLandParallaxScroll = ((myScrollX - myXScrollStart)/myXScrollDistance + 0.5f) * 2 * myLandParallaxScrollRadius;
        }

		reflectParallax();
	}

    ////////////////
    // configurable parts
    ////////////////

    protected void doInfoChange(LandscapeInfoDelta delta) {
    }

    /**
     * The subclass handles the delta first; invalidate then reruns layout with the changed info.
     */
    private EventListener onInfoChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LandscapeInfoDelta delta = (LandscapeInfoDelta)((DeltaEvent)event).delta;
            doInfoChange(delta);
            invalidate();
        }
    };

    protected void doOptionsChange() {
    }

    /**
     * Options changes only reach the subclass hook and do not invalidate layout.
     */
    private EventListener onOptionsChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            doOptionsChange();
        }
    };

    /////////////////

	@Override
	public boolean wantSky() {
		// Selects the sky branch of doLayout; subclasses override to get the cover-scaled skyless
		// layout.
		return true;
	}

    @Override
    public boolean wantSkyMist() {
        return true;
    }

    @Override
    public boolean wantMist() {
        return false;
    }

    /////////////////
    @Override
    public float getSunShineThroughLevel(float globalX, float globalY, float pixelRadius) {
        return doGetSunShineThroughLevel(globalX, globalY, pixelRadius);
    }

	/**
	 * Estimates how much of a sun disc shows: converts the land's horizon line to global y, then
	 * samples the centre and 8 points on a circle of pixelRadius. Only samples above the horizon
	 * count, each adding 1 minus the land alpha; the sum is divided by 9 and capped at 1. Example:
	 * centre and 3 uncovered points above the horizon give 4/9.
	 */
	protected float doGetSunShineThroughLevel(float globalX, float globalY, float pixelRadius) {

        Point bounds = myTempPoint;
        bounds.x = 0;
        bounds.y = myLandPart.getSkyHorizonLevel();
        bounds = DisplayUtil.localToGlobal(myLandPart.getDob(), bounds);
        float topLandBound = bounds.y;

        // sample the center and points on a circle around it
        float lightIntensity = 0;
        int r = 8;
        // Each iteration sets x and y before sampling, so scratch values left by
        // doGetLandPointAlpha do not carry over.
        for (int i = 0; i < r + 1; i++) {
            if (i == 0) {
                bounds.x = globalX;
                bounds.y = globalY;
            }
            else {
                // Points step 45 degrees, the first lying at +pixelRadius on y straight from the
                // centre.
                float angle = (float) ((i - 1) * Math.PI * 2 / r);
                bounds.x = (float) (globalX + pixelRadius * Math.sin(angle));
                bounds.y = (float) (globalY + pixelRadius * Math.cos(angle));
            }
            // ceil(y) <= top - 1 requires the sample to be at least a pixel above the horizon
            // line; samples at or below it add nothing.
            if (Math.ceil(bounds.y) <= topLandBound - 1) {
                lightIntensity += 1 - doGetLandPointAlpha(bounds.x, bounds.y);
            }
        }
		return Math.min(1, lightIntensity/(r + 1));
	}

    /**
     * Converts the global point into land-local coordinates, removes the parallax shift at the sky
     * model's distance and scales by 0.75. It then reports 1 if skyLine covers the point, or 0
     * when it does not or no skyLine is set. A host must be attached.
     */
    protected float doGetLandPointAlpha(float globalX, float globalY) {
        Point p = myTempPoint;
        p.x = globalX;
        p.y = globalY;
        p = DisplayUtil.globalToLocal(myLandPart.getDob(), p, p);

        SkyModel skyModel = getHost().getStageModel().getSkyModel();
        Point shift = projectShiftAtDistance(skyModel.getDistance());
        p.x -= shift.x;
        p.y -= shift.y;
        p.x *= 0.75f;
        p.y = 0.75f * p.y;

        float alpha;
        if (skyLine != null) {
            alpha = skyLine.isCovered(p) ? 1 : 0;
        }
        else {
            alpha = 0;
        }
        return alpha;
    }

    /////////////////
	public void setupScreenshot(String filename) {
	}

	/**
	 * Empty by default, like setupScreenshot; subclasses may override.
	 */
	public void setupVideoCapture(String movieId) {
	}

	////////////////////////
	// parallax visual effect
	//////////////////////////
	private float myFlashScale = DEFAULT_FLASH_SCALE;

    /**
     * Returns the horizontal shift in land units for an object at objectDistance. Scroll is
     * divided by content scale; for a non-NaN distance, factor (distanceToLand + focal) / (focal +
     * distance) scales the subtracted tilt vector and the parallax scroll. With defaults 500 and
     * 1, distance 500 gives 1 and 1001 gives 0.5. The shared result point is overwritten on each
     * call.
     */
    public Point projectShiftAtDistance(float objectDistance) {
        Point p = myParallaxProjectResult;
        p.x = myScrollX / myContentScale;
        p.y = 0;

        if (!Float.isNaN(objectDistance)) { // linear scale
            float scale = (myParallaxDistanceToLand + myParallaxFocalLength) / (myParallaxFocalLength + objectDistance);
            if (myYoStage.isParallaxEnabled()) {
                p.x -= myLandParallaxVector.x * getVectorScale() * scale;
                p.y -= myLandParallaxVector.y * getVectorScale() * scale;
            }
            p.x = scale * (myLandParallaxScroll / myContentScale) + p.x;
        }

        return p;
    }

	//////////////////////
	// sprites
	//////////////////////

    public MovieClipSetSource getHorseSource(int atlasNum) {
        // Returns null until requestHorseSource has built the source for this index.
        return myHorseSources[atlasNum];
    }

    /**
     * Answers at once when built. Otherwise it waits for the atlas task, starting it only if it is
     * not already running so overlapping requests share one load; the finish listener removes
     * itself on first use.
     */
    public void requestHorseSource(int atlasNum, final MovieClipSetSource.Callback callback) {
        if (myHorseSources[atlasNum] != null) {
            callback.onReady(myHorseSources[atlasNum]);
        }
        else {
            final TextureAtlasLoadTask task = myHorseAtlasTasks[atlasNum];
            if (task.isFinished()) {
                requestHorseSource(atlasNum, task, callback);
            }
            else {
                task.onFinishSignal.add(new EventListener() {
                    @Override
                    public void onEvent(Event event) {
                        task.onFinishSignal.remove(this);
                        requestHorseSource(atlasNum, task, callback);
                    }
                });
                if (!task.isRunning()) {
                    task.start();
                }
            }
        }
    }

    /**
     * Answers null when the atlas failed or when doDispose has already nulled the source array;
     * otherwise it caches the new source before calling back.
     */
    private void requestHorseSource(final int atlasNum, TextureAtlasLoadTask task, final MovieClipSetSource.Callback callback) {
        task.requestAtlas(new TextureAtlasLoadTask.Callback() {
            @Override
            public void onReady(TextureAtlas atlas) {
                if (atlas == null) {
                    callback.onReady(null);
                }
                else if (myHorseSources == null) {
                    D.severeStackTrace("myHorseSources is null");
                    callback.onReady(null);
                }
                else {
                    myHorseSources[atlasNum] = createHorseSource(atlasNum, atlas);
                    callback.onReady(myHorseSources[atlasNum]);
                }
            }
        });
    }

    /**
     * Builds one MovieClip per track, pulling frames named by track name, underscore and
     * zero-padded index. Pivots are set in a texture scale that converts atlas dpi to dpi id 1 and
     * then applies a per-atlas factor, and the turn track gets extra pivot offsets.
     */
    private MovieClipSetSource createHorseSource(int atlasNum, TextureAtlas atlas) {

        MovieClipSetSource horseSource = null;
        Horse.TrackInfo[] trackInfos = null;
        if (atlas != null) {
            ArrayList<MovieClip> trackList = new ArrayList<>();

            if (atlasNum == 0) {
                trackInfos = Horse.HORSE_TRACKS_INFO;
            } else if (atlasNum == 1) {
                trackInfos = Horse.COW_TRACKS_INFO;
            }
            for (int i = 0; i < trackInfos.length; i++) {
                Horse.TrackInfo trackInfo = trackInfos[i];

                final int nframes = trackInfo.nframes;
                Texture[] frames = new Texture[nframes];
                for (int j = 0; j < nframes; j++) {
                    frames[j] = atlas.createTexture(trackInfo.name + "_" + StringUtil.zeroPad(j));
                }
                MovieClip track = new MovieClip(frames);
                track.name = trackInfo.name;

                float textureScale = 1;
                // An atlas dpi id of -1 keeps the scale at 1; otherwise the scale is the ratio of
                // the atlas dpi scale to the dpi id 1 scale.
                int dpi = frames[0].getBaseTexture().dpiId;
                if (dpi != -1) {
                    textureScale = DeviceProfile.getScaleForDpiId(dpi) / DeviceProfile.getScaleForDpiId(1);
                }
                if (atlasNum == 0) {
                    textureScale = textureScale * 0.5f;

                    track.setPivotX(57 * 0.5f * textureScale);
                    track.setPivotY(56 * textureScale);
                    if (trackInfo.name == "turn") {
                        track.setPivotX(track.getPivotX() + 22 * 0.5f * textureScale);
                    }
                } else if (atlasNum == 1) {
                    textureScale = textureScale * 0.25f;

                    track.setPivotX(59 * textureScale);
                    track.setPivotY(80 * textureScale);
                    if (trackInfo.name == "turn") {
                        track.setPivotX(track.getPivotX() + 16 * 2 * textureScale);
                        track.setPivotY(track.getPivotY() - 1 * 2 * textureScale);
                    }
                }
                trackList.add(track);
            }
            MovieClip[] tracks = trackList.toArray(new MovieClip[trackList.size()]);
            horseSource = new MovieClipSetSource(tracks);
        }
        return horseSource;
    }

	//////////////
	// events
	/////////////
	public void specialEvent(String type) {
		// proxy for the root part
		myRootPart.specialEvent(type);
	}

	/////////////
	// getters and setters
	////////////

	public final ILandscapeHost getHost() {
		// Null before attach and after detach.
		return myHost;
	}

	public final LandscapeRootPart getRootPart() {
		return myRootPart;
	}

	/** general landscapeside part access */
	public final LandPart getLand() {
		return myLandPart;
	}

	public final YoStageModel getStageModel() {
		// Depends on init having set myYoStage.
		return myYoStage.getModel();
	}

	/**
	 * Adjust vector scale to reflect device dpi
	 * @param flashScale
	 */
	public void setFlashScale(float flashScale) {
		// Does not invalidate; the new value applies at the next layout, scroll or projection.
		myFlashScale = flashScale;
	}
	
	public float getVectorScale() {
		return myFlashScale;
	}
	
	/////////////
	// snippets to underlying class
	////////////
	public void nestAtDistance(DisplayObjectContainer parent, DisplayObject c, float distance) {
		// Keeps children ordered far to near when they already are. It finds the first visible
		// child nearer than distance (pseudoZ / pixelsPerMeter if set, else distance) and inserts
		// before it. Invisible children give NaN, compare false and are passed over. Example:
		// children at 300, 200, 50 and distance 100 give index 2.
		int pos = 0;
		float minDistance;
		for (int i = 0; i < parent.children.size(); i++) {
			DisplayObject child = parent.getChildAt(i);
			minDistance = Float.NaN;
			if (child.isVisible()) {
				minDistance = child.distance;
				if (!Float.isNaN(child.pseudoZ)) {
					minDistance = child.pseudoZ /pixelsPerMeter;
				}
			}
			if (minDistance < distance) {
				break;
			}
			else {
				pos++;
			}
		}
		parent.addChildAt(c, pos);
	}

	
	/**
	 * Counts overlapping season loads: each start increments and each finish decrements. A finish
	 * without a matching start throws, and only the finish that brings the count back to zero
	 * dispatches onSeasonLoadFinish.
	 */
	private int mySeasonLoadRequestCounter = 0;
    public boolean isSeasonLoading() {
        return mySeasonLoadRequestCounter != 0;
    }

    public void notifyOnSeasonLoadStart() {
        ++mySeasonLoadRequestCounter;
    }

    public void notifyOnSeasonLoadFinish(Task task) {
        --mySeasonLoadRequestCounter;
        if (mySeasonLoadRequestCounter < 0) {
            throw new RuntimeException("mySeasonLoadRequestCounter < 0");
        }
        if (mySeasonLoadRequestCounter == 0) {
            onSeasonLoadFinish.dispatch(null);
        }
    }

    /**
	 * Dir for reading images
	 */
	public String getTextureDir() {
		String assetsDir = this.dir;
		// A null textureDpiDir returns dir unchanged; otherwise it is joined with a slash.
		if (textureDpiDir != null) {
			assetsDir += "/" +textureDpiDir;    
		}
		return 	assetsDir;
	}
	
	public float getContentScale() {
		return myContentScale;
	}
	
    protected void setContentError(Exception e) {
        // Compares references, so setting the same error, or null when already null, dispatches
        // nothing.
        if (myContentError != e) {
            myContentError = e;
            onContentErrorChange.dispatch(null);
        }
    }

    public void dispatchHostEvent(LandscapeHostEvent e) {
        onHostEvent.dispatch(e);
    }

	public Exception getContentError() {
		return myContentError;
	}

	public YoStage getYoStage() {
		return myYoStage;
	}

    public static void addHouseSmokePart(LandscapePart parent, float x, float y, float maxSizePx) {
        if (DISABLE_SMOKE) {
            return;
        }
        HouseSmokePart part = new HouseSmokePart(maxSizePx);
        part.setLocation(x, y);
        parent.add(part);
    }

    public void setParallaxFocalLength(float focalLength) {
        // Neither this nor setParallaxDistanceToLand re-reflects parallax; the next
        // projectShiftAtDistance call uses the new value.
        if (myParallaxFocalLength != focalLength) {
            myParallaxFocalLength = focalLength;
        }
    }

    public void setParallaxDistanceToLand(float distanceToLand) {
        if (myParallaxDistanceToLand != distanceToLand) {
            myParallaxDistanceToLand = distanceToLand;
        }
    }

    public void setParallaxRotation(float pitch, float roll) {
        // Converts pitch and roll through Math.sin, which takes radians, into a tilt bounded by
        // the radius vector; pitch π/6 with radius x 40 gives x 20. Parallax is reflected only
        // when the vector actually changes.
        float x = (float) (Math.sin(pitch) * myLandParallaxRadiusVector.x);
        float y = (float) (Math.sin(roll) * myLandParallaxRadiusVector.y);
        if (myLandParallaxVector.x != x || myLandParallaxVector.y != y) {
            myLandParallaxVector.x = x;
            myLandParallaxVector.y = y;

            reflectParallax();
        }
    }

    /**
     * Does not invalidate, though doLayout derives its margins and scale from these radii.
     */
    public void setLandParallaxRadiusVector(float radiusX, float radiusY) {
        myLandParallaxRadiusVector.x = radiusX;
        myLandParallaxRadiusVector.y = radiusY;
    }

    public void setParallaxPercentOfScroll(float percentOfScroll) {
        myParallaxPercentOfScroll = percentOfScroll;
    }

    protected void reflectParallax() {
        deepReflectParallax(myRootPart);
        onParallaxChange.dispatch(null);
    }

    /**
     * Walks the part tree: a part with a parallax-setting descendant, or with no display object,
     * is treated as a container and recursed into. Any other part reflects parallax itself, and
     * its children are not visited.
     */
    private void deepReflectParallax(LandscapePart part) {

        if (part == null) return;

        if (part.isParallaxSetInDescendant() || part.getDob() == null) {
            // container
            ArrayList<LandscapePart> children = part.myChildren;
            int n = children.size();
            for (int i = 0; i < n; ++i) {
                deepReflectParallax(children.get(i));
            }
        }
        else {
            part.reflectParallax();
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", info...\n" + info;
    }

    /**
     * Screen pixels per land unit, applied as the land display object's scale in doLayout.
     */
    protected float myContentScale = 1;

    /**
     * Together with myParallaxDistanceToLand, sets the perspective factor in
     * projectShiftAtDistance.
     */
    private float myParallaxFocalLength = 1;
    private float myParallaxDistanceToLand = 500;
    private Point myParallaxProjectResult = new Point();

    /**
     * Maximum tilt offset in vector units, scaled by getVectorScale; doLayout reserves it as
     * hidden margins.
     */
    private Point myLandParallaxRadiusVector = new Point(40, 10);
    private Point myLandParallaxVector = new Point(0, 0);
    /**
     * Half the scroll range share reserved for parallax; myLandParallaxScroll stays within plus or
     * minus this value.
     */
    private float myLandParallaxScrollRadius = 0;
    private float myLandParallaxScroll = 0;
    private float myParallaxPercentOfScroll = 0.1f;

    /**
     * Current scroll in screen pixels, held between start minus distance and start by setScroll.
     */
    private float myScrollX = 0;
    private float myXScrollStart = 0;
    private float myXScrollDistance = 0;

    /**
     * Shared scratch point, overwritten by doGetLandPointAlpha and the sun sampling on every call.
     */
    protected Point myTempPoint = new Point();

}
