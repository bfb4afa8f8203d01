/*
 * Lays the items out in a column. apply measures each item once, keeps the widest width and sums
 * the heights plus the gaps. Where a dimension is NaN it takes the box size from those totals,
 * then stacks the items downward, each aligned across the inner width.
 */
package rs.lib.controls.layout;

import java.util.List;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Size;

/**
 * A column, top to bottom; the horizontal alignment places each item in the column's width.
 */
public class VerticalLayout extends FlowLayout {

    private final Size myTempSize = new Size();

    @Override
    public void apply(List<DisplayObject> items, float width, float height, Size out) {
        int n = items.size();
        float[] widths = new float[n];
        float[] heights = new float[n];
        float contentWidth = 0;
        float contentHeight = 0;
        for (int i = 0; i < n; i++) {
            measure(items.get(i), myTempSize);
            widths[i] = myTempSize.width;
            heights[i] = myTempSize.height;
            contentWidth = Math.max(contentWidth, widths[i]);
            contentHeight += heights[i];
        }
        // Gaps go only between items, so n items get n - 1 of them.
        if (n > 1) contentHeight += myGap * (n - 1);

        boolean rtl = isRtl();
        // Right-to-left swaps only the side paddings; the items still run top to bottom.
        float left = rtl ? myPaddingRight : myPaddingLeft;
        float right = rtl ? myPaddingLeft : myPaddingRight;
        float w = Float.isNaN(width) ? left + contentWidth + right : width;
        float h = Float.isNaN(height) ? myPaddingTop + contentHeight + myPaddingBottom : height;
        float innerWidth = w - left - right;
        int horizontalAlign = getRtlHorizontalAlign();

        // The vertical alignment shifts the whole stack: BOTTOM with an inner height of 200 and
        // content of 150 starts it at the top padding + 50.
        float y = myPaddingTop + align(myVerticalAlign, h - myPaddingTop - myPaddingBottom, contentHeight);
        for (int i = 0; i < n; i++) {
            DisplayObject item = items.get(i);
            float x = left + align(horizontalAlign, innerWidth, widths[i]);
            // Only the placed value is floored; y keeps its fraction, so rounding does not build
            // up down the column.
            item.setX((float) Math.floor(x));
            item.setY((float) Math.floor(y));
            y += heights[i] + myGap;
        }
        out.width = w;
        out.height = h;
    }
}
