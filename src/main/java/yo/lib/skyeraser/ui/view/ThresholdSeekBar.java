/*
 * Wraps a 0 to 100 seek bar and a text showing its value; init inflates both, tints the bar and
 * thumb, and wires one change callback. The callback updates the text on every change but forwards
 * the value to the registered listener only for user drags, so setValue updates the display
 * without firing the listener.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import yo.lib.R;

/**
 * Custom seek bar to control Magic Wand threshold  
 */
public class ThresholdSeekBar extends LinearLayout {

	/**
	 * Maximum progress; the bar runs from 0 to this value inclusive.
	 */
	public static final int 		MAX_THRESHOLD = 100;
	
	private boolean 				myIsSelfChange;
	private SeekBar 				myThresholdBar;
	private OnThresholdChangeListener  	myThresholdChangeListener;
	
	public interface OnThresholdChangeListener {
		void onThresholdChanged(int threshold);
	}
	
	/**
	 * Sets threshold change listener
	 * @param changeListener
	 */
	public void setThresholdChangeListener(OnThresholdChangeListener changeListener) {
		myThresholdChangeListener = changeListener;
	}

	
	public ThresholdSeekBar(Context context) {
		super(context);
		init();
	}
	
	public ThresholdSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ThresholdSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);		
		LayoutInflater.from(getContext()).inflate(R.layout.magic_wand_theshold_seekbar, this, true);
		myThresholdBar = (SeekBar) findViewById(R.id.seek_bar);
		int colorAccent = ContextCompat.getColor(getContext(), R.color.sky_eraser_bottom_bar_icon_tint);
		// Both the indeterminate and the progress drawables get the same color with SRC_IN, so
		// only their shapes take the color.
		myThresholdBar.getIndeterminateDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
		myThresholdBar.getProgressDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);		
		// Wrapped so DrawableCompat.setTint also works on older API levels.
		Drawable thumbDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_threshold_thumb_circle));
		DrawableCompat.setTint(thumbDrawable, ContextCompat.getColor(getContext(), R.color.sky_eraser_bottom_bar_icon_tint));
		myThresholdBar.setThumb(thumbDrawable);		
		myThresholdBar.setMax(MAX_THRESHOLD);
		myThresholdBar.setIndeterminate(false);	
		final TextView thresholdValue = (TextView) findViewById(R.id.seek_bar_value);
		
		myThresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}	
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for both user and programmatic changes, so the shown number follows the
				// bar.
				thresholdValue.setText(Integer.toString(progress));

				// fromUser is false for setProgress calls, which keeps setValue from echoing back
				// to the listener.
				if (fromUser && myThresholdChangeListener != null) {
					myThresholdChangeListener.onThresholdChanged(progress);
				}
			}
		});
	}
		
	/**
	 * Sets threshold value as seek bar progress
	 * @param value
	 */
	public void setValue(int value) {
		// SeekBar clamps the value to 0 through MAX_THRESHOLD.
		myThresholdBar.setProgress(value);
	}
}
