/*
 * Root of the display tree: it keeps one instance per creating thread in a static registry that
 * getThreadInstance() reads, and owns the interaction, ticker, font, UI and box managers that
 * doDispose() tears down. Touch events go to the interaction manager, and key events go first to
 * onKey listeners and then to the UI focus manager. setSize() tracks the surface size and
 * orientation and signals changes, while the add and remove overrides attach or detach children
 * from this stage. traverseHitImages() walks the tree depth-first, hit-testing every textured
 * Sprite at a global point.
 */
package rs.lib.pixi;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;

import rs.lib.color.CtvUtil;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.display.FontManager;
import rs.lib.display.RsBoxManager;
import rs.lib.event.Signal;
import rs.lib.font.FontAtlas;
import rs.lib.thread.IThreadController;
import rs.lib.time.Ticker;

public class Stage extends DisplayObjectContainer {

	public IThreadController threadController;
	public PixiRenderer renderer;
	public float[] v = CtvUtil.createVector();
	public float[] v1 =  CtvUtil.createVector();
	public float[] v2 = CtvUtil.createVector();
	/**
	 * Dispatched with a null payload, and only when setSize() receives a width or height that
	 * differs from the stored one.
	 */
	public Signal onResize = new Signal();
	/**
	 * Signal dispatches when key or button is pressed. Dispatches
	 * before dispatching to the UiManager
	 */
	public Signal onKey = new Signal();
	
	/**
	 * RGB components in the 0..1 range, white by default; setBackgroundColor() overwrites them in
	 * place.
	 */
	protected final float[] myBackgroundColor = new float[] { 1, 1, 1 };
	private int myWidth, myHeight;
	private boolean myIsPortraitOrientation;
	/**
	 * Keyed by the thread that ran the constructor; every access locks Stage.class, as the static
	 * synchronized getThreadInstance() also does.
	 */
	private static HashMap<Thread, Stage>ourThreadToInstance = new HashMap<Thread, Stage>();
	private InteractionManager myInteractionManager;
	private Ticker myTicker;
	private FontManager myFontManager;
	private FontAtlas myFontAtlas;
	private UiManager myUiManager;
	private RsBoxManager myBoxManager;
	/**
	 * Scratch point reused for every sprite during hit traversal to avoid allocation; its contents
	 * are overwritten per sprite.
	 */
	private Point myTempPoint = new Point();

	/**
	 * Registers this stage for the calling thread, so getThreadInstance() finds it only from that
	 * same thread.
	 */
	public Stage (PixiRenderer pixiRenderer) {
		renderer = pixiRenderer;
		thread = Thread.currentThread();
		synchronized (Stage.class) { ourThreadToInstance.put(Thread.currentThread(), this); }
		myInteractive = true;
		myInteractionManager = new InteractionManager(this);
		myTicker = new Ticker();

		myFontManager = new FontManager();
		myFontAtlas = new FontAtlas();
		myUiManager = new UiManager(this);
		myBoxManager = new RsBoxManager();
	}

	protected void doDispose() {

		// Removal uses the stored thread, so it must happen before thread is set to null below.
		synchronized (Stage.class) { ourThreadToInstance.remove(thread); }
		thread = null;
		renderer = null;
		
		myFontManager.dispose();
		myFontManager = null;
		
		myTicker.dispose();
		myTicker = null;
		
		myUiManager.dispose();
		myUiManager = null;
		
		myBoxManager.dispose();
		myBoxManager = null;
		
		myInteractionManager = null;
	}

	
	public void onTouchEvent (MotionEvent ev, long timestamp) {
		myInteractionManager.onTouchEvent(ev, timestamp);
	}
	
	/**
	 * Returns true without reaching the focus manager when an onKey listener marks the event
	 * consumed; otherwise the focus manager's answer is returned.
	 */
	public boolean onKeyEvent (KeyEvent ev, long timestamp) {
		RsKeyEvent e = new RsKeyEvent(ev, timestamp);
		onKey.dispatch(e);
		if (e.consumed)
			return true;
		
		return myUiManager.getFocusManager().onKeyEvent(e);
	}
	
	/**
	 * Splits a packed 0xRRGGBB value into floats, e.g. 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and
	 * 0.0.
	 */
	public void setBackgroundColor (int rgb) {
		myBackgroundColor[0] = ((rgb >> 16) & 0xFF) / 255.0f;
		myBackgroundColor[1] = ((rgb >> 8) & 0xFF) / 255.0f;
		myBackgroundColor[2] = ((rgb) & 0xFF) / 255.0f;
	}
	
	@Override
	protected void updateTransform () {
		
		int c = children.size();
		for (int i = 0; i < c; i++) {
			children.get(i).updateTransform();
		}
		
	}
	
	public void setSize (int width, int height) {
		if (myWidth != width || myHeight != height) {
			myWidth = width;
			myHeight = height;
			// A square size counts as landscape; e.g. 1080x1920 is portrait, and 1080x1080 is not.
			myIsPortraitOrientation = width < height;
			onResize.dispatch((Object)null);
		}
	}
		
	public int getWidth () {
		return myWidth;
	}
	
	public int getHeight () {
		return myHeight;
	}
	
	@Override
	public void addChild (DisplayObject child) {
		super.addChild(child);
		child.setStage(this);
	}
	
	@Override
	public void addChildAt (DisplayObject child, int index) {
		super.addChildAt(child, index);
		child.setStage(this);
	}
	
	@Override
	public void removeChild (DisplayObject child) {
		super.removeChild(child);
		child.setStage(null);
	}

	/**
	 * Calls the callback for every image in the container that is hit by the given global coordinates.
	 */
	public void traverseHitImages (DisplayObjectContainer container, float globalX, float globalY, ImageHitCallback cb) {
		
		deepTraverseHitImages(container, globalX, globalY, cb);
	}

	public static abstract class ImageHitCallback {
		public abstract void process (Sprite image, int x, int y);
	}
	
	/**
	 * An invisible container prunes its whole subtree. Sprites without a texture are skipped, and
	 * a Sprite that is also a container is both hit-tested and recursed into. The callback
	 * receives local coordinates truncated toward zero by the int cast.
	 */
	private void deepTraverseHitImages (DisplayObjectContainer container, float globalX, float globalY, ImageHitCallback cb) {
		
		if (!container.isVisible())
			return;
		
		int cdAmt = container.children.size();
		DisplayObject cd;
		for (int i = 0; i < cdAmt; i++) {
			cd = container.getChildAt(i);
			if (cd instanceof Sprite) {
				Sprite im = (Sprite)cd;
				Texture tex = im.getTexture();
				if (tex != null) {
					myTempPoint.x = globalX;
					myTempPoint.y = globalY;
					DisplayUtil.globalToLocal(im, myTempPoint, myTempPoint);
					if (im.hitTest(myTempPoint.x, myTempPoint.y)) {
						cb.process(im, (int)myTempPoint.x, (int)myTempPoint.y);
					}
				}
			}
				
			if (cd instanceof DisplayObjectContainer) {
				deepTraverseHitImages((DisplayObjectContainer)cd, globalX, globalY, cb);
			}
		}
	}
	
	public UiManager getUiManager () {
		return myUiManager;
	}
	
	public RsBoxManager getBoxManager () {
		return myBoxManager;
	}
	
	/**
	 * Returns a boxed Boolean wrapping the orientation computed in setSize().
	 */
	public Boolean isPortraitOrientation () {
		return myIsPortraitOrientation;
	}
	
	public FontManager getFontManager() {
		return myFontManager;
	}

	public FontAtlas getFontAtlas () {
		return myFontAtlas;
	}
	
	public Ticker getTicker () {
		return myTicker;
	}
	
	/**
	 * Gives null when no stage was constructed on the calling thread or it has already been
	 * disposed.
	 */
	public synchronized static Stage getThreadInstance () {
		return ourThreadToInstance.get(Thread.currentThread());
	}
	
}
