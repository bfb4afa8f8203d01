/*
 * Builds a vertical, centered button by inflating an image with a caption under it into itself.
 * Every constructor runs init, so both child references are set before any setter is called. The
 * setters forward to those two children, and enabling the button also enables its image.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.lib.R;

/**
 * Image button with caption text under it
 */
public class BottomBarButton extends LinearLayout {

	private ImageView 	myImageView;
	private TextView    myCaption;
	
	public BottomBarButton(Context context) {
		super(context);
		init();
	}
	
	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BottomBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		// Passing true attaches the inflated layout to this view, so the findViewById calls below
		// search it.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_bar_button, this, true);
		myImageView = (ImageView) findViewById(R.id.image);
		myCaption = (TextView) findViewById(R.id.caption);
		// Lets children draw past their own bounds instead of being clipped to them.
		setClipChildren(false);
	}
	
	/**
	 * Sets provided drawable as an image
	 * @param buttonDrawable
	 */
	public void setButtonDrawable(Drawable buttonDrawable) {
		myImageView.setImageDrawable(buttonDrawable);
	}
	
	/**
	 * Sets drawable as an image by given resource id
	 * @param drawableResId
	 */
	public void setButtonDrawable(int drawableResId) {
		// Requires the layout's image view to be an AppCompatImageView; any other ImageView throws
		// ClassCastException here. The vector drawable is built with the current theme.
		AppCompatImageView appCompatImageView = (AppCompatImageView) myImageView;
		appCompatImageView.setImageDrawable(VectorDrawableCompat.create(
				getContext().getResources(), drawableResId, getContext().getTheme()));
	}
		
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	// The image keeps its own enabled state, so without this its drawable state would stay
    	// enabled while the button is disabled.
    	myImageView.setEnabled(enabled);
    }
    
    /**
     * Changes button's caption, hiding it when empty
     * @param caption
     */
    public void setCaption(String caption) {
    	myCaption.setText(caption);
    	// Both null and an empty caption hide the text with GONE, so it takes no space and the
    	// image stays centered alone.
    	myCaption.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
    }

}
