package yo.lib.ui.inspector.phone;

import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.FlowLayout;
import rs.lib.pixi.Rectangle;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.inspector.Inspector;

/**
 * The inspector of a phone: one page fills the width (the screen's, as a rule) and shows at a
 * time, its text kept off the screen's sides by the stage margin; the others wait beside it,
 * clipped, until a swipe brings them in. It is as high as its highest page.
 */
public class PhoneInspector extends Inspector {

	public PhoneInspector(MomentModel momentModel) {
		super(momentModel);
	}

	@Override
	protected void doLayout() {
		if (myPages == null) return;
		float pageWidth = 0;
		float height = 0;
		for (RsFlowContainer page : myPages) {
			FlowLayout layout = page.getLayout();
			layout.setPaddingLeft(myStageHorizontalMargin);
			layout.setPaddingRight(myStageHorizontalMargin);
			page.setWidth(myExplicitWidth);
			page.validate();
			pageWidth = Math.max(pageWidth, page.getWidth());
			height = Math.max(height, page.getHeight());
		}
		for (int i = 0; i < myPages.length; i++) {
			myPages[i].setX(i * pageWidth);
		}
		setLayoutSize(pageWidth, height);
		setClipRect(new Rectangle(0, 0, pageWidth, height));
		if (mySwipeController.getCellWidth() != pageWidth) {
			mySwipeController.setCellWidth(pageWidth);
			mySwipeController.updateScrollX();
		}
	}
}
