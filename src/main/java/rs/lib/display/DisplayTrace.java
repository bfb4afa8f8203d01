/*
 * Builds an indented, multi-line text dump of a display tree for logging. format returns null for
 * a null root; otherwise deepFormat writes one line per object: its name or text, its position,
 * and only the properties that differ from their defaults. It then recurses into the children of
 * containers with a deeper indent, appending each child's text in child order.
 */
package rs.lib.display;

import java.math.BigDecimal;
import java.util.Iterator;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.font.TextField;
import rs.lib.pixi.BitmapText;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Sprite;

public class DisplayTrace {
	
	public static String format(DisplayObject _o) {
		
		return _o == null ? null : deepFormat(_o, "", 1);
	}
	
	private static String deepFormat(DisplayObject _o, String _ident, float _index) {
		String text = "" + _ident;
		
		if (!_o.isVisible()) text += "[INVISIBLE]";
		
		String name = _o.name;
		if (_o instanceof MovieClip) text += "[MovieClip] ";
		if (_o instanceof BitmapText && name == null) name = "[txt] \"" + ((BitmapText)_o).getText() + "\"";
		if (_o instanceof TextField && name == null) name = "[txt] \"" + ((TextField)_o).getText() + "\"";
		// The label is the explicit name if set, else the quoted text of a BitmapText or
		// TextField, else the runtime class name.
		if (name == null) name = _o.getClass().getName();

		
		try {			
			// BigDecimal prints the exact binary value of the float, so 0.1f shows as
			// 0.100000001490116119384765625 rather than a rounded form.
			text += name + ", x=" + new BigDecimal(_o.getX()).toString() + ", y=" + new BigDecimal(_o.getY()).toString();
		} catch (RuntimeException re) {
			// A NaN or infinite coordinate makes the BigDecimal constructor throw
			// NumberFormatException; the error is logged and the line continues without a
			// position.
			D.severe(re.toString() + "\n o.x=" + _o.getX() + ", o.y=" + _o.getY() + ", name=" + name);
		}
		if (_o instanceof Sprite) {
			Sprite s = (Sprite) _o;
			text += ", width=" + s.getWidth() + ", height=" + s.getHeight();
		}
		
		if (_o.getPivotX() != 0 || _o.getPivotY() != 0) {
			text += ", pivotX=" + _o.getPivotX() + ", pivotY=" + _o.getPivotY();
		}
		
		if (!Float.isNaN(_o.getRotation()) && _o.getRotation() != 0) {
			// Rotation is stored in radians and printed in degrees, e.g. PI/2 gives 90.0.
			text += ", angle=" + _o.getRotation() * 180 / Math.PI;
		}
		
		if (_o instanceof Actor2d) {
			Actor2d ac2 = (Actor2d) _o;
			text += ", actor.z=" + ac2.getZ();
		}
				
		if (!Float.isNaN(_o.pseudoZ)) {
			text += ", pseudoZ=" + _o.pseudoZ;
		}

		if (_o instanceof Sprite) {
		}
		if (_o instanceof RsBox) {
			RsBox box = (RsBox) _o;
			text += ", size: " + box.getWidth() + ", " + box.getHeight();
		}
		if (_o instanceof MovieClip) {
			MovieClip mc = (MovieClip)_o;
			text += ", currentFrame=" + mc.getCurrentFrame() + ", numFrames=" + mc.getNumFrames();
		}

		if (_o.getAlpha() != 1) {
			text += ", alpha=" + _o.getAlpha();
		}

		float scaleX = _o.getScaleX();
		float scaleY = _o.getScaleY();
		if (scaleX != 1 || scaleY != 1) {
			// Scale goes on its own line at the same indent as the object's line.
			text += "\n" + _ident + "scaleX=" + scaleX + ", scaleY=" +scaleY;
		}
		
		text += "\n";
		
		if (_o instanceof DisplayObjectContainer) {
			Iterator iterator = ((DisplayObjectContainer)_o).children.iterator();
			while (iterator.hasNext()) {
				// Each child level is indented two more spaces than its parent.
				text += deepFormat((DisplayObject) iterator.next(), _ident + "  ", _index + 1);
			}
		}
		
		return text;
	}

	
	
}
