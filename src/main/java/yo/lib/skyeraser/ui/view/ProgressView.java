package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import yo.lib.R;

/**
 * Covers the editor with a spinner and a caption (progress_bar, progress_text) while a colour
 * kill runs; while shown it takes every touch, so nothing is drawn underneath.
 */
public class ProgressView extends FrameLayout {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.sky_eraser_progress_view, this, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
