/*
 * Holds one land layer's size, scale, sky horizon level and sky level range for a landscape, and
 * hands hit tests to an optional checker. The size, horizon and range setters only mark the part
 * invalid. apply then passes the change to the owning landscape once, by invalidating and applying
 * it.
 */
package yo.lib.stage.landscape;

import rs.lib.Range;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.IHitPointChecker;

public class LandPart extends LandscapePart {
	
	public SpriteTree spriteTree;    
    
    protected IHitPointChecker myHitPointChecker;
    /**
     * -1 means unset, and width and height stay -1 until setSize is called.
     */
    private int myWidth = -1;
    private int myHeight = -1;
    private float myScale = 1;
    private int mySkyHorizonLevel = -1;
    private Range mySkyLevelRange = null;
	private boolean myIsValid = true;
    
    public LandPart(String name) {
    	super(name);
    }
    
    /**
     * With no checker set, every point misses.
     */
    public final boolean hitTestPoint(float x, float y) {
		return myHitPointChecker == null ? false : myHitPointChecker.hitTestPoint(x, y);  		
    }
    
    public final void setSize (int width, int height) {
    	myWidth = width;
    	myHeight = height;
    	invalidate();
    }
    
    public void setScale(float value) {
    	myScale = value;
    }

	public final void setSkyHorizonLevel(int level) {
		mySkyHorizonLevel = level;		
		invalidate();
	}
    
	/**
	 * With no explicit level (-1), the part's height serves as the horizon; for example, height
	 * 600 and no level give 600.
	 */
	public final int getSkyHorizonLevel() {
		return mySkyHorizonLevel == -1 ? myHeight : mySkyHorizonLevel;
	}
	
	public final void setSkyLevelRange(Range range) {
		mySkyLevelRange = range;
		invalidate();
	}
	
	public final Range getSkyLevelRange() {
		return mySkyLevelRange;
	}

	public final float getWidth() {
		return myWidth;
	}     
	
	public final float getHeight() {
		return myHeight;
	}
	
	public float getScale() {
		return myScale;
	}
	
	public void setHitPointChecker(IHitPointChecker hitPointChecker) {
		if(myHitPointChecker != hitPointChecker) {
			myHitPointChecker = hitPointChecker;
		}
	}
	
	public void invalidate() {
		myIsValid = false;
	}
	
	/**
	 * The flag is cleared before the landscape is called, so further apply calls do nothing until
	 * the next invalidate.
	 */
	public void apply() {
		if(myIsValid) {
			return;
		}
		myIsValid = true;
		myLandscape.invalidate();
		myLandscape.apply();
	}
}
