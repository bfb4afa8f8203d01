/*
 * Lays out a string as one sprite per glyph from a font atlas, wrapping lines at an optional
 * maximum width and aligning them left, center or right around x=0. Changing the text, style, max
 * width or letter spacing, or a font reload, only sets a dirty flag. Layout runs lazily from
 * getWidth, getHeight or doUpdateTransform. update asks getLine for each line's character range,
 * reuses or creates pooled sprites, hides the leftovers and records each line's first sprite index
 * and width. updateShadow then copies the visible glyph sprites into a shadow container drawn
 * behind them. Under the Arabic locale, layout is handed to TextFieldArabPart instead.
 */
package rs.lib.font;

import java.util.Vector;

import rs.lib.D;
import rs.lib.display.RsShadow;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.pixi.Texture;
import rs.lib.util.RsUtil;

public class TextField extends DisplayObjectContainer {
	
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	public FontStyle style;
	/**
	 * -1 means the style's own alignment is used.
	 */
	public int align = -1;
	
	public static final int DIRECTION_DEFAULT = 0;
	public static final int DIRECTION_RTL = 1;
	
	/**
	 * Characters at which an over-wide line may be broken.
	 */
	private static final int CODE_SPACE = (int) ' ';
	private static final int CODE_DASH = (int) '-';
	private static final int CODE_SLASH = (int) '/';
	
	
	/**
	 * Pool of glyph sprites. After layout, the first ones are visible and the rest are hidden, so
	 * the visible ones always form a prefix.
	 */
	private final Vector<Sprite> mySprites = new Vector<Sprite>();
	/**
	 * For each line, the index in mySprites of its first sprite. For non-left alignment, update
	 * appends one extra end index after the last line.
	 */
	private final Vector<Integer> myLines = new Vector<Integer>();
	private final Vector<Float> myLineWidths = new Vector<Float>();
	private final DisplayObjectContainer mySpritesRoot;
	
	protected boolean myShadowIsDirty = false;
	private final Vector<Sprite> myShadowSprites = new Vector<Sprite>();
	private DisplayObjectContainer myShadowsRoot;
	private RsShadow myShadow = null;
	
	protected static class LineIndex {
		public int first;
		public int last;
	}
	
	/**
	 * Scratch result reused by each getLine call.
	 */
	private final LineIndex myLineIndex = new LineIndex();
	private String myText;
	
	
	protected float myWidth = 0;
	protected float myHeight = 0;
	
	/**
	 * NaN disables wrapping.
	 */
	private float myMaxWidth = Float.NaN;
	
	private float myLetterSpacing = 0;
	private boolean myIsDirty;
	private FontAtlas myFontAtlas;
	
	protected int myFiltering = -1;
	
	private int myTextDirection = DIRECTION_DEFAULT;
	
	/**
	 * setColor and getColor use entries 4 to 6 as red, green and blue in 0..1; the whole array is
	 * handed to each glyph sprite.
	 */
	protected final float[] myColorTransform = new float[] { 0, 0, 0,
		1, 1, 1, 1, 0 };

	public TextField(FontStyle _style) {
		this(Stage.getThreadInstance().getFontAtlas(), _style);
	}

	public TextField(FontAtlas _atlas, FontStyle _style) {
		this(_atlas, "", _style);
	}
	
	/**
	 * The sprites root is added first, so a later shadow container inserted at index 0 sits before
	 * it. setStyle needs myFontAtlas to be set already.
	 */
	public TextField(FontAtlas _atlas, String _text, FontStyle _style) {
		if (_style == null) throw new RuntimeException("style is null");
		myFontAtlas = _atlas;
		
		myUpdateIsEnable = true;
		
		mySpritesRoot = new DisplayObjectContainer();
		
		addChild(mySpritesRoot);
		setText(_text);
		setStyle(_style);
		if (RsLocale.arabic) {
			myTextFieldArabicPart = new TextFieldArabPart(this);
		}
		
	}

	public void setText(String _text) {
		if (_text == null) {
			D.severeStackTrace("text is null");
			_text = "";
		}
		// Setting equal text leaves the layout clean.
		if (RsUtil.equal(myText, _text)) return;
		myText = _text;
		makeDirty();
	}
	
	public String getText() {
		return myText;
	}

	public void setStyle(FontStyle _style) {
		
		// On the first call, from the constructor, style is still null, so there is no listener to
		// remove.
		if (style != null) {
			myFontAtlas.onReloadFonts.remove(myReloadFontListener);
		}
		style = _style;
		myFontAtlas.onReloadFonts.add(myReloadFontListener);
		
		makeDirty();
	}
	
	private EventListener myReloadFontListener = new EventListener() {
		public void onEvent(Event e) {
			makeDirty();
		}
	};

	@Override
	protected void doDispose() {
		// The atlas outlives its text fields and would keep this one through the listener.
		myFontAtlas.onReloadFonts.remove(myReloadFontListener);
	}
	
	
	private void makeDirty() {
		myIsDirty = true;
	}

	/**
	 * This only overwrites the stored value without marking the field dirty; the next layout
	 * replaces it with the measured width.
	 */
	public void setWidth(float value) {
		if (myWidth == value) return;
		myWidth = value;
	}

	public float getWidth() {
		// Measuring forces the pending layout first.
		if (myIsDirty) {
			update();
			myIsDirty = false;
		}
		
		return myWidth;
	}

	public void setHeight(float value) {
		if (myHeight == value) return;
		myHeight = value;
	}

	public float getHeight() {
		if (myIsDirty) {
			update();
			myIsDirty = false;
		}
		
		return myHeight;
	}
	
	public int getColor() {
		if (myColorTransform == null) return 0xffffff;
		// Each channel is multiplied back by 255 and truncated to a byte; a color with channels of
		// only 0x00 and 0xFF, such as 0xFF00FF, round-trips exactly.
		int c = (((int)(myColorTransform[4] * 255)) & 0xff) << 16; 
		c |= (((int)(myColorTransform[5] * 255)) & 0xff) << 8; 
		c |= ((int)(myColorTransform[6] * 255)) & 0xff; 
		return c;
	}
	
	public void setShadow(RsShadow value) {
		if (RsUtil.equal(value, myShadow)) return; 
		myShadow = value;
		myShadowIsDirty = true;
	}
	
	public void setColor(int _color) {
		super.setColor(_color);
		
		myColorTransform[4] = ((_color >>> 16) & 0xff) / 255f;
		myColorTransform[5] = ((_color >> 8) & 0xff) / 255f;
		myColorTransform[6] = (_color & 0xff) / 255f;
		
		int len = mySprites.size();
		// Only visible sprites are recolored here; hidden pool sprites get the transform when
		// update reuses them.
		for (int i = 0; i < len; i++) {
			Sprite s = mySprites.get(i);
			if (!s.isVisible()) continue;
			s.setColorTransform(myColorTransform);
		}

	}
	
	protected void doUpdateTransform() {
		// Layout runs before the shadow, because update marks the shadow dirty and the shadow
		// copies glyph positions.
		if (myIsDirty) {
			update();
			myIsDirty = false;
		}
		
		if (myShadowIsDirty) {
			updateShadow();
			myShadowIsDirty = false;
		}
	}
		
	/**
	 * Finds the next line in myText[_start, _last): it skips leading spaces and newlines, then
	 * ends the line at a newline or at a break character once the summed xAdvance exceeds
	 * myMaxWidth.
	 */
	private boolean getLine(
			int _start,
			int _last, 
			Font _font,
			LineIndex _res) {
		
		int p = 0;
		int l = 0;
		
		for (p = _start; p < _last; p++) {
			char c = myText.charAt(p);
			if (c == ' ' || c == '\n') continue;
			break;
		}
		
		// only whitespace is left: it is taken as a line of its own
		if (p >= _last) p = _start;
		
		// False only when _start has reached _last, which ends the loop in update.
		if (p >= _last) return false;

		_res.first = p;
		
		float w = 0;
		float maxW = myMaxWidth;
		for (p = _res.first; p < _last; p++) {
			char c = myText.charAt(p);
			if ('\n' == c) {
				// At a newline, the line ends after its last character that is not a space, CR or
				// newline; the next call skips the newline as leading whitespace.
				for (l = p; l >= _res.first; l--) {
					c = myText.charAt(l);
					if (!('\r' == c || ' ' == c || '\n' == c)) {
						_res.last = l + 1;
						return true;
					}
				}
			}
			
			CharInfo ci = _font.getCharInfo(c);
			if (ci == null) continue;
			w+= ci.xAdvance;
			// Example: with maxW 50, every advance 10 and text "abcd efgh", w reaches 60 at 'e'
			// (p=5); scanning back finds the space at 4, so the line is "abcd" (last=4). A word
			// with no break point after its first character keeps growing past maxW.
			if (!Float.isNaN(maxW) && w > maxW ) {
				for (l = p - 1; l > _res.first; l--) {
					c = myText.charAt(l);
					
					if (CODE_SPACE == c 
							|| CODE_DASH == c
							|| CODE_SLASH == c
							) {
						_res.last = l;
						return true;
					}
				}
			}
			
		}
		_res.last = _last;
		return true;
	}
	
	
	private void update() {
		
		isRtl();
				
		// Under the Arabic locale, the helper does the whole layout and nothing below runs.
		if (RsLocale.arabic) {
			myTextFieldArabicPart.update();
			return;
		}
		
		Font font = myFontAtlas.getFont(style);
		
		// With no font for the style, sprites and sizes stay as they were; the callers still clear
		// the dirty flag, so layout is retried only after the next change or font reload.
		if (font == null) {
			return;
		}
		
		int txtLen = myText.length();
				
		myLines.clear();
		myLineWidths.clear();
		int allIdx = 0;
		int spritesLen = mySprites.size();
		float y = 0;
		float maxW = 0;
		float x;
		float lineH = font.getLineHeight();
		
		int i = 0;
		while (true) {
			if (!getLine(i, txtLen, font, myLineIndex)) break;
			
			// Lines are recorded by sprite index, not character index, because characters without
			// CharInfo get no sprite.
			myLines.add(allIdx);
			x = 0;
			for (int j = myLineIndex.first; j < myLineIndex.last; j++) {
				
				char c = myText.charAt(j);
				CharInfo ci = font.getCharInfo(c);
				
				if (ci == null) continue;
				
				// Sprites beyond the pool size are created; existing ones are only retextured.
				boolean create = allIdx >= spritesLen;
				
				if (create) {
					Sprite sprite = new Sprite(ci.texture, true); 
					sprite.filtering = myFiltering; 
					mySprites.add(sprite);
					mySpritesRoot.addChild(sprite);
				}
				Sprite s = mySprites.get(allIdx);
				if (!create) {
					s.setTexture(ci.texture);
				}
				
				// Positions are truncated to whole pixels; yOffset is subtracted from the line's
				// baseline y.
				s.setX((int) (x + ci.xOffset));
				s.setY((int) (y - ci.yOffset));
				s.setColorTransform(myColorTransform);
				s.setVisible(true);
				
				x += ci.xAdvance + myLetterSpacing;
				++allIdx;
			}
			
			y+= lineH;
			// The width includes the letter spacing added after the line's last glyph.
			float lineW = Math.abs(x);
			myLineWidths.add(lineW);
			
			maxW = Math.max(lineW, maxW);
			
			i = myLineIndex.last;
			
			// One space at a wrap point is skipped so the next line does not start with it.
			if (i < myText.length() && myText.charAt(i) == ' ') i++; 
		}
		
		// Hiding the surplus keeps the visible sprites a prefix, which updateShadow depends on.
		if (spritesLen > allIdx) {
			for (i = allIdx; i < spritesLen; i++) {
				Sprite s = mySprites.get(i);
				s.setVisible(false);
			}
		}
		
		myWidth = maxW;
		myHeight = y;
		
		myShadowIsDirty = true;
		

		int alignment = align == -1 ? style.align : align;
		
		if (alignment != LEFT) {
			// The end marker lets the last line read line+1. For lines of 3 and 2 glyphs, myLines
			// becomes [0,3,5], giving the ranges 0..3 and 3..5. The marker stays in myLines until
			// the next update clears it.
			myLines.add(allIdx);
			int linesLen = myLines.size() - 1;
			for (int line = 0; line < linesLen; line++) {
				int from = myLines.get(line);
				int to = myLines.get(line + 1);
				float lineW = myLineWidths.get(line);
				// shift all sprites of the line by the alignment offset
				float offset = alignment == RIGHT ? -lineW : -lineW / 2;
				for (int spriteID = from; spriteID < to; spriteID++) {
					Sprite s = mySprites.get(spriteID);
					s.setX((int)(s.getX() + offset));
					
				}
			}
		}
	}

	private void updateShadow() {
		// With no shadow set, every existing shadow sprite is hidden, but the pool is kept.
		if (myShadow == null) {
			int len = myShadowSprites.size();
			for (int i = 0; i < len; i++) {
				Sprite sprite = myShadowSprites.get(i);
				sprite.setVisible(false);
			}
			return;
		}
		
		int len = mySprites.size();
		int i = 0;
		for (i = 0; i < len; i++) {
			Sprite sprite = mySprites.get(i);
			// Counting stops at the first hidden sprite, since visible glyphs come first.
			if (!sprite.isVisible()) break;
		}
		
		int visSprites = i;
		
		int shadowSprites = myShadowSprites.size();
		
		for(i = 0; i < visSprites; i++) {
			Sprite sprite = mySprites.get(i);
			Texture texture = sprite.getTexture();
			
			boolean create = i >= shadowSprites;
			
			if (create) {
				Sprite shadowSprite = new Sprite(texture);
				myShadowSprites.add(shadowSprite);
				// The shadow container is created on first use and inserted at index 0 so it lies
				// behind the glyphs.
				if (myShadowsRoot == null) {
					myShadowsRoot = new DisplayObjectContainer();
					addChildAt(myShadowsRoot, 0);
				}
				myShadowsRoot.addChild(shadowSprite);
			}
			
			Sprite shadowSprite = myShadowSprites.get(i);
			if (!create) {
				shadowSprite.setTexture(texture);
			}
			shadowSprite.setX(sprite.getX() + myShadow.x);
			shadowSprite.setY(sprite.getY() + myShadow.y);
			shadowSprite.setScaleX(sprite.getScaleX());
			shadowSprite.setScaleY(sprite.getScaleY());
			shadowSprite.setColor(myShadow.color);
			shadowSprite.setAlpha(myShadow.alpha);
			
			shadowSprite.setVisible(true);
		}
		
		// Shadow sprites left over from a longer text are hidden.
		if (shadowSprites > visSprites) {
			for (i = visSprites; i < shadowSprites; i++) {
				Sprite sprite = myShadowSprites.get(i);
				sprite.setVisible(false);
			}
		}
		
	}

	public void setMaxWidth(float _maxWidth) {
		// Because NaN never equals NaN, setMaxWidth(NaN) always marks the field dirty.
		if (myMaxWidth == _maxWidth) return;
		
		myMaxWidth = _maxWidth;
		makeDirty();
	}
	
	public void setLetterSpacing(float _letterSpacing) {
		if (myLetterSpacing == _letterSpacing) return;
		myLetterSpacing = _letterSpacing;
		
		makeDirty();
	}
	
	public FontAtlas getFontAtlas() {
		return myFontAtlas;
	}
	
	/**
	 * These getters return the live internal vectors, which change on each layout.
	 */
	public Vector<Sprite> getSprites() {
		return mySprites;
	}
	
	public Vector<Integer> getLines() {
		return myLines;
	}
	
	public Vector<Float> getLineWidths() {
		return myLineWidths;
	}
	
	public LineIndex getLineIndex() {
		return myLineIndex;
	}
	
	public DisplayObjectContainer getSpritesRoot() {
		return mySpritesRoot;
	}
	
	public float getMaxWidth() {
		return myMaxWidth;
	}
	
	public void setTextDirecation (int _dir) {
		// Only stored here.
		myTextDirection = _dir;
	}
	
	private boolean isRtl() {
		return myTextDirection == DIRECTION_RTL;
	}
	
	
	public void setFiltering(int _filtering) {
		myFiltering = _filtering;
	}
	
	
	/**
	 * Created only under the Arabic locale; null otherwise.
	 */
	private TextFieldArabPart myTextFieldArabicPart = null;
	
}
