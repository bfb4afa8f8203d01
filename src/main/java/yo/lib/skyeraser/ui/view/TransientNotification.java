/*
 * Framed panel that inflates its content, intercepts every touch so its children never receive
 * one, and switches between a default and a highlighted tint of the same frame drawable.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import yo.lib.R;

public class TransientNotification extends LinearLayout
		implements View.OnTouchListener {

	private Drawable myDefaultDrawable;
	private Drawable myHighlightedDrawable;

	public TransientNotification(Context context) {
		super(context);
		init();
	}

	public TransientNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TransientNotification(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.transient_notification, this, true);
		setOnTouchListener(this);
		Drawable frameDrawable = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
		// Each copy gets its own state through newDrawable().mutate(), so tinting one changes
		// neither the other nor other users of the same resource.
		myDefaultDrawable = frameDrawable.getConstantState().newDrawable().mutate();
		DrawableCompat.setTint(myDefaultDrawable, 0xff555555);
		myHighlightedDrawable = frameDrawable.getConstantState().newDrawable().mutate();
		DrawableCompat.setTint(myHighlightedDrawable, 0xff4e0c14);
		ViewCompat.setBackground(this, myDefaultDrawable);
	}
	
	public void setHightlightBackground() {
		ViewCompat.setBackground(this, myHighlightedDrawable);
	}

	public void setDefaultBackground() {
		ViewCompat.setBackground(this, myDefaultDrawable);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends every touch to this layout's own handling instead of to its
		// children.
		return true;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed by the listener, so it then goes to the
		// layout's own onTouchEvent.
		return false;
	}
}
