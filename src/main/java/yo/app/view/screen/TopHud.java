/*
 * Makes the top HUD slide vertically between an expanded and a collapsed position, driven by a
 * two-cell SwipeController. The controller's scroll value is applied as the HUD's y, and each
 * change reports a 0..1 phase to the AppScreen. Swipe start and finish are forwarded to the screen
 * and re-dispatched through onSwipeStart and onSwipeFinish. Cell 0 means the full HUD, and a swipe
 * that finishes on a different state than OptionsUi holds stores the new choice.
 */
package yo.app.view.screen;

import rs.lib.RsSystemContext;
import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.SwipeController;

import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsUi;

public class TopHud extends RsControl {
	protected SwipeController mySwipeController;
	private final AppScreen myScreen;
	private boolean myIsSwiping = false;
	public Signal onSwipeStart = new Signal();
	public Signal onSwipeFinish = new Signal();

	public TopHud(AppScreen screen) {
		myScreen = screen;
		setInteractive(true);
		
		mySwipeController = new SwipeController();
		mySwipeController.setOrientation("vertical");
		mySwipeController.onDragStart.add(handleSwipeStart);
		mySwipeController.onScrollX.add(handleSwipeScrollX);
		mySwipeController.onFinish.add(handleSwipeFinish);
		// Two cells with one per page, where the cell width is the distance the HUD travels;
		// setTopHeight later replaces the 400 default.
		mySwipeController.setPageCellCount(1);
		mySwipeController.setCellCount(2);
		mySwipeController.setCellWidth(400);
		mySwipeController.setEdgeWidth(0);
		mySwipeController.setSideGap(0);
		mySwipeController.cancelOnVerticalDrag = false;
		mySwipeController.startTouchListening(this);
	}

	@Override
	protected void doDispose() {	
		mySwipeController.onDragStart.remove(handleSwipeStart);
		mySwipeController.onScrollX.remove(handleSwipeScrollX);
		mySwipeController.onFinish.remove(handleSwipeFinish);
		mySwipeController.stopTouchListening();
	}
	
	@Override
	public boolean hitTest(float localX, float localY) {
		boolean hit = super.hitTest(localX, localY);
		return hit;
	}

	private EventListener handleSwipeStart = new EventListener() {
		@Override
		public void onEvent( Event e ) {	
			myIsSwiping = true;
			float y = TopHud.this.getY();
			float phase = TopHud.this.convertYToPhase(y);
			// The screen is told whether the swipe begins from the collapsed state.
			boolean isFullHud = mySwipeController.getSelectedIndex() == 0 ? true : false;
			myScreen.hudSwipeStart(phase, !isFullHud);
			TopHud.this.onSwipeStart.dispatch(null);
		}
	};
	
	private EventListener handleSwipeScrollX = new EventListener() {
		@Override
		public void onEvent( Event e ) {	
			float scrollX = mySwipeController.getScrollX();
			reflectScrollY(scrollX);		
		}
	};
	
	private EventListener handleSwipeFinish = new EventListener() {
		@Override
		public void onEvent( Event e ) {
			myScreen.hudSwipeFinish();
			boolean isFullHud = mySwipeController.getSelectedIndex() == 0 ? true : false;
			
			// Nothing is stored when the swipe ends in the state already saved.
			if (OptionsUi.isFullHud() != isFullHud) {
				
				final boolean fullHud = isFullHud;
				
				// Options are written through the main thread controller's queue, while the screen
				// is invalidated right away.
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						OptionsUi.setFullHud(fullHud);
						if (fullHud)
							OptionsGeneral.markHudSwipedDown();
						else
							OptionsGeneral.markHudSwipedUp();
					}
				});

				myScreen.invalidate();
			}
			myIsSwiping = false;
			TopHud.this.onSwipeFinish.dispatch(null);
		}
	};
	
	public void setTopHeight (float value) {
		if (mySwipeController.getCellWidth() != value) {
			mySwipeController.setCellWidth(value);
			// The scroll is recomputed so the HUD's position reflects the new cell width.
			mySwipeController.updateScrollX();
		}
	}
	
	private float myPhase = 0;
	
	private void reflectScrollY (float scrollY) {
		// Flooring keeps the HUD on whole pixels, while the phase uses the unrounded value.
		super.setY((float)Math.floor(scrollY));
		myPhase = convertYToPhase(scrollY);
		myScreen.hudSwipeProgress(myPhase);
	}
	
	public void revealSwipe() {
		mySwipeController.manualSwipeToPage(0);
	}
	
	public SwipeController getSwipeController() {
		return mySwipeController;
	}
	
	// 1 when fully expanded, 0 when scrolled up by a whole cell
	private float convertYToPhase (float y) {
		// With cell width 400, y = -100 gives 1 - 0.25 = 0.75; any y below -400 clamps to 0, and
		// any positive y clamps to 1.
		return 1 - Math.min(1, Math.max(0, -y/mySwipeController.getCellWidth()));
	}

	public boolean isSwiping () {
		return myIsSwiping;
	}

	public boolean isExpanded() {
		return mySwipeController.getSelectedIndex() == 0;
	}
}
