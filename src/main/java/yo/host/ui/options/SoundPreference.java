/*
 * Shows a settings row with a title and a volume slider, and plays a looping rain sample while the
 * user drags it as an audible preview. The sound manager and loop are created lazily on the first
 * touch. After that each progress change sets the manager's volume from the slider, and lifting
 * the finger stops the loop. The value lives in myInitialValue until a view is bound, then in the
 * seek bar. clean releases the audio and is called on removal and by the settings screen on pause.
 */
package yo.host.ui.options;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;

import yo.app.R;

public class SoundPreference extends Preference {
	
	/**
	 * Handles slider input.
	 */
	private SeekBar.OnSeekBarChangeListener OnSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The loop is only paused here; it is released in clean.
			if(mySoundLoop != null) mySoundLoop.run(false);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(mySoundManager == null) {
				mySoundManager = new RsSoundManager(getContext(), "sound");
				updateVolume();
			}
			if(mySoundLoop == null) {
				mySoundLoop = new RsGaplessLoop(mySoundManager, "yolib/rain_universal1.ogg");
				// The loop keeps its own fixed level; the slider sets the manager's volume
				// instead.
				mySoundLoop.setVolume(0.6f);
			}
			mySoundLoop.run(true);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateVolume();
		}
		
		private void updateVolume() {
			// Until a drag has built the manager, slider changes set no volume; the first drag
			// applies it once the manager exists.
			if(mySoundManager != null) {
				// e.g. progress 40 gives a volume of 0.4.
				float volume = (float)mySeekBar.getProgress()/100f;
				mySoundManager.setVolume(volume);				
			}
		}
	};
	private SeekBar mySeekBar;
	private RsGaplessLoop mySoundLoop;
	private RsSoundManager mySoundManager;
	/**
	 * Slider value kept while no seek bar is bound, and carried over when the row is rebound to a
	 * new view.
	 */
	private int myInitialValue = 0;
	private TextView myNameView;

	public SoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SoundPreference(Context context) {
		super(context);
	}
	
	@Override
	protected void onPrepareForRemoval() {
		super.onPrepareForRemoval();
		clean();
	}

	public void clean() {
		if(mySoundLoop != null) {
			mySoundLoop.dispose();
			mySoundLoop = null;
		}
		if(mySoundManager != null) {
			mySoundManager.dispose();
			mySoundManager = null;
		}
	}
	
	
	/**
	 * When the row is rebound, the old bar's progress is saved and its listener detached so only
	 * the new bar drives the sound. The new bar then starts at that value.
	 */
	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		final View view = holder.itemView;
		if(mySeekBar != null) {
			myInitialValue = mySeekBar.getProgress();
			mySeekBar.setOnSeekBarChangeListener(null);
		}
		mySeekBar = (SeekBar)view.findViewById(R.id.seekBar);
		mySeekBar.setProgress(myInitialValue);
		mySeekBar.setOnSeekBarChangeListener(OnSeekBarChange);
		myNameView = (TextView)view.findViewById(R.id.soundName);
		myNameView.setText(getTitle());
		
	}
	
	public void setValue(int value) {
		myInitialValue = value;
		if(mySeekBar != null) mySeekBar.setProgress(value);
	}
	
	/**
	 * Reads the live bar when one is bound, so unsaved drags are included.
	 */
	public int getValue() {
		return mySeekBar == null ? myInitialValue : mySeekBar.getProgress();
	}

}
