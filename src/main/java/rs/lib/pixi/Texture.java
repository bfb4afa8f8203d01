package rs.lib.pixi;

public class Texture {
	
	protected BaseTexture myBaseTexture;
	private Rectangle myFrame;
	
	public Texture(BaseTexture baseTexture, Rectangle frame) {
		
		myBaseTexture = baseTexture;
		myFrame = frame;
	}

	public Texture(BaseTexture baseTexture) {
		this(baseTexture, null);
	}
	
	public void setFrame (Rectangle value) {
		myFrame = value;
	}
	
	public Rectangle getFrame () {
		
		// if frame is not specified, the whole texture is used
		if (myFrame == null) {
			if (myBaseTexture.myWidth != -1 && myBaseTexture.myHeight != -1) {
				myFrame = new Rectangle(0, 0, myBaseTexture.myWidth, myBaseTexture.myHeight);
			}
		}
		return myFrame;
	}
	
	/**
	 * Reads a pixel, x and y are local to the frame.
	 */
	public long readPixel (int x, int y) {
		int px = (int)(x + myFrame.x);
		int py =  (int)(y + myFrame.y);
		return myBaseTexture.readPixel(px, py);
	}
	
	public BaseTexture getBaseTexture () {
		return myBaseTexture;
	}

		
}
