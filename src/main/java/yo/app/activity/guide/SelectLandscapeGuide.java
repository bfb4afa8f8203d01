/*
 * Highlights the header's landscape button until the user presses it, then finishes the guide.
 * Button work runs on the GL thread, queued from launch, and finish is posted back to the main
 * thread.
 */
package yo.app.activity.guide;

import rs.lib.RsSystemContext;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class SelectLandscapeGuide extends IdleGuide {
	public SelectLandscapeGuide(GuideController c) {
		super(c);
	}
	
	@Override
	protected void launch() {
		getApp().glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				// The guide may be torn down before this queued task runs; in that case the button
				// is left untouched.
				if (isDestroyRequested()) {
					return;
				}
				
				glStart();
			}
		});
	}
	
	private void glStart() {
		RsButton b = getApp().getView().screen.getHeaderController().getView().landscapeButton;
		b.onAction.add(this.onLandscapeButtonAction);
		AlphaSkin skin = (AlphaSkin)b.getDefaultSkin();
		skin.startHighlight();
	}
	
	private EventListener onLandscapeButtonAction = new EventListener() {
		@Override
		public void onEvent (Event e) {
			RsButton b = getApp().getView().screen.getHeaderController().getView().landscapeButton;
			// The listener is one-shot: it detaches itself first, then clears the highlight that
			// glStart began, before finishing once.
			b.onAction.remove(onLandscapeButtonAction);
			AlphaSkin skin = (AlphaSkin)b.getDefaultSkin();
			skin.stopHighlight();
			
			glFinish();
		}
	};
	
	private void glFinish() {
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}
}
