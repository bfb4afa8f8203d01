/*
 * Builds and owns the display tree of one stage: a landscape container, a sun glow box and, after
 * init, a cover box, all fed by one YoStageModel created from the moment model. selectLandscape
 * swaps landscapes, falling back to a lazily made SkyLandscape stub on null input or a failed
 * attach, and tells listeners through onLandscapeChange. doLayout sizes the landscape to the
 * stage, centres it vertically when it is shorter, pushes parallax rotation, then sizes the cover
 * and clip to the visible overlap. Play state set on the stage reaches both the model and the
 * current landscape.
 */
package yo.lib.stage;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.display.RsBox;
import rs.lib.event.Signal;
import rs.lib.font.FontStyle;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RsUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.cover.CoverBox;
import yo.lib.stage.landscape.ILandscapeHost;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;
import yo.lib.stage.sky.space.SunGlowBox;

/**
 * YoStage is central hub of whole Stage components tree. It constains reference to model {@link YoStageModel}, {@link #getLandscape() landscape}, {@link #getClassicSky()}, {@link #getCoverBox()}, {@link #getRenderer()}.
 * {@link #selectLandscape(Landscape)} method is invoked to setup landscape component. The component can be 
 * null. In this case the stub landscape is used.<br>
 * <br>Texture resources are managed by {@link #getCoreTextures()}.
 */
public final class YoStage extends RsBox implements ILandscapeHost {
	public Signal onLandscapeChange = new Signal();
	private YoStageModel myModel;
	private YoStageCoreTextures myCoreTextures;
	private RsBox myLandscapeContainer;
	private ClassicSky myClassicSky;
	private SunGlowBox mySunGlowBox;
	private Landscape myLandscape;
	private SkyLandscape myStubLandscape;
	private boolean myIsParallaxEnabled = false;
	private Point myParallaxRotation = new Point(0, 0);
	private Exception myLandscapeError;
	private PixiRenderer myRenderer;
	private CoverBox myCoverBox;
	private float myScrollXRatio = 0.5f;
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;
	public int myHudDisclosureY = 0;
	private Range myWidthRange = null;
	private RsSoundPool mySoundPool;
	
	/**
	 * The stage model is created here, so model-dependent getters such as getClassicSky work right
	 * after construction.
	 */
	public YoStage(MomentModel momentModelHol, PixiRenderer renderer, Range widthRange, RsSoundManager soundManager) {
		super();
		D.logLiveButton("YoStage");
		myModel = new YoStageModel(momentModelHol, soundManager);
		myRenderer = renderer;
		myCoreTextures = new YoStageCoreTextures(renderer);
		myWidthRange = widthRange;
		myLandscapeContainer = new RsBox();
		addChild(myLandscapeContainer);
		mySunGlowBox = new SunGlowBox(this);
		addChild(mySunGlowBox);
		// Without a sound manager no pool is made, and getSoundPool returns null.
		if (soundManager != null) {
			mySoundPool = new RsSoundPool(soundManager);
		}
	}
	
	/**
	 * The cover box is added last, so it is drawn above the landscape container and the sun glow
	 * box. getClassicSky also creates the sky on first use.
	 */
	public void init() {
		// cover
		myCoverBox = new CoverBox(this);
		addChild(myCoverBox);
		
		getClassicSky().init();
		getSunGlowBox().init();
	}
	
	/**
	 * Detaches the current landscape before the model it was bound to through setLandscapeModel is
	 * disposed.
	 */
	@Override
	public final void doDispose() {
		if (myLandscape != null)
			myLandscape.detach();
		myLandscape = null;
		mySunGlowBox = null;
		myCoverBox = null;
		myModel.dispose();
		myModel = null;
		myCoreTextures.dispose();
		myCoreTextures = null;
		myRenderer = null;
		if (mySoundPool != null) {
			mySoundPool.dispose();
			mySoundPool = null;
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		myModel.setPlay(value);
		if (myLandscape != null)
			myLandscape.setPlay(value);
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		if (value)
			invalidate();
	}
	
	@Override
	protected void doLayout() {
		// Layout is skipped until a landscape has been selected, and also while the content is
		// hidden; doContentVisible invalidates again when it is shown.
		if (myLandscape == null) {
			D.severe("LandscapeHost.doLayout(), landscape missing");
			return;
		}
		if (!isContentVisible())
			return;
		
		// layout landscape
		myLandscape.setViewport((int)myWidth, (int)myHeight);
		myLandscape.apply();
		
		// center vertically if not big enough
		if (myLandscape.getHeight() < myHeight)
			myLandscape.setY(myHeight / 2 - myLandscape.getHeight() / 2);
		else
			myLandscape.setY(0);
		
		reflectScrollAndParallaxToLandscape();
		
		// cover and clip to the visible part of the landscape
		Rectangle boundsForCover = new Rectangle(0, 0, myWidth, myHeight);
		Rectangle landscapeBounds = new Rectangle(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight());
		boundsForCover = boundsForCover.intersection(landscapeBounds);
		if (myCoverBox != null && boundsForCover != null) {
			myCoverBox.setBounds2(boundsForCover);
		}
		setClipRect(boundsForCover);
	}

	/**
	 * Does nothing when the same landscape is selected again. A null argument means the shared
	 * stub landscape.
	 */
	public void selectLandscape(Landscape landscape) {
		if (landscape == null)
			landscape = (Landscape)getStubLandscape();
		
		if (myLandscape != landscape) {
			if (myLandscape != null) {
				myLandscapeContainer.removeChild(myLandscape);
				try {
					// The stub is reused across selections, so it is only detached, while any
					// other landscape is also disposed.
					if (myLandscape == getStubLandscape()) {
						getStubLandscape().detach();
					}
					else {
						myLandscape.detach();
						myLandscape.dispose();
					}
				}
				catch (Exception e) {
					D.crash("YoStage, landscape.detach(), error..." + e + ", stack trace...\n" + RsUtil.formatStackTrace(e));
				}
			}
			// If attaching fails, the crash is reported and the stub is attached instead, so the
			// stage always ends with some landscape.
			try {
				landscape.attach(this, landscape.info);
			}
			catch (Exception e) {
				D.crash("YoStage, landscape.attach(), error..." + e + ", stack trace...\n" + RsUtil.formatStackTrace(e));
				landscape = (Landscape)getStubLandscape();
				landscape.attach(this);
			}
			
			myLandscape = landscape;
			
			myModel.setLandscapeModel(landscape);
			
			// A new landscape starts in the stage's current play state, and the model is pointed
			// at it before listeners are told of the change.
			landscape.setPlay(myIsContentPlay);	
			
			myLandscapeContainer.addChild(landscape);
			
			onLandscapeChange.dispatch(null);
		
			// A hidden stage defers layout, since doLayout returns early while the content is not
			// visible.
			if (isContentVisible()) {
				invalidate();
				apply();
			}
		}
	}
	
	public void setLandscapeError(Exception e) {
		// Listeners are notified only when the error actually changes, judged by RsUtil.equal.
		if (!RsUtil.equal(myLandscapeError, e)) {
			myLandscapeError = e;
			onLandscapeChange.dispatch(null);
		}
	}
	
	public Exception getLandscapeError() {
		return myLandscapeError;
	}
	
	@Override
	public YoStageModel getStageModel() {
		return myModel;
	}
	
	@Override
	public ClassicSky getClassicSky() {
		if (myClassicSky == null)
			myClassicSky = new ClassicSky(this, myModel.getSkyModel());
		
		return myClassicSky;
	}
	
	public SunGlowBox getSunGlowBox() {
		return mySunGlowBox;
	}
	
	public Landscape getLandscape() {
		return myLandscape;
	}
	
	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled != value) {
			myIsParallaxEnabled = value;
		}
	}
	
	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	/**
	 * The new rotation is pushed to the landscape at once, without waiting for the next layout.
	 */
	public void setParallaxRotation(float x, float y) {
		if (myParallaxRotation.x != x || myParallaxRotation.y != y) {
			myParallaxRotation.x = x;
			myParallaxRotation.y = y;
			reflectScrollAndParallaxToLandscape();
		}
	}
	
	private void reflectScrollAndParallaxToLandscape() {
		// A landscape of zero width is skipped, because it has not been laid out yet.
		if (myLandscape != null && myLandscape.getWidth() != 0) {
			myLandscape.setParallaxRotation(myParallaxRotation.x, myParallaxRotation.y);
		}
	}
	
	/**
	 * Created once and then kept for the life of the stage.
	 */
	public SkyLandscape getStubLandscape() {
		if (myStubLandscape == null) {
			myStubLandscape = new SkyLandscape(this);
		}
		
		return myStubLandscape;
	}
	
	public CoverBox getCoverBox() {
		return myCoverBox;
	}
	
	public PixiRenderer getRenderer() {
		return myRenderer;
	}
	
	public YoStageCoreTextures getCoreTextures() {
		return myCoreTextures;
	}

	public YoStageModel getModel() {
		return myModel;
	}

	public Range getWidthRange() {
		return myWidthRange;
	}

	public void setHudDisclosureY(int value) {
		myHudDisclosureY = value;
	}
	
	public int getHudDisclosureY() {
		return myHudDisclosureY;
	}
	
	public RsSoundPool getSoundPool() {
		return mySoundPool;
	}
}
