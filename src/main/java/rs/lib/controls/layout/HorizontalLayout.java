/*
 * Lays the items out in a row. apply measures each item once into arrays, sums the widths plus the
 * gaps and keeps the tallest height. Where a dimension is NaN it takes the box size from those
 * totals, then places each item at whole-pixel positions and writes the box size into out.
 */
package rs.lib.controls.layout;

import java.util.List;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Size;

/**
 * A row, left to right (right to left when mirrored); the vertical alignment places each item in
 * the row's height.
 */
public class HorizontalLayout extends FlowLayout {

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
            contentWidth += widths[i];
            contentHeight = Math.max(contentHeight, heights[i]);
        }
        // Gaps go only between items, so three items with gap 4 add 8.
        if (n > 1) contentWidth += myGap * (n - 1);

        boolean rtl = isRtl();
        // Right-to-left swaps the paddings, so the left padding sits at the mirrored row's right
        // edge.
        float left = rtl ? myPaddingRight : myPaddingLeft;
        float right = rtl ? myPaddingLeft : myPaddingRight;
        float w = Float.isNaN(width) ? left + contentWidth + right : width;
        float h = Float.isNaN(height) ? myPaddingTop + contentHeight + myPaddingBottom : height;
        float innerHeight = h - myPaddingTop - myPaddingBottom;

        // CENTER with an inner width of 100 and content of 60 starts the row at left + 20.
        float x = left + align(getRtlHorizontalAlign(), w - left - right, contentWidth);
        for (int k = 0; k < n; k++) {
            // Mirrored rows walk the items from last to first, so the first item ends up
            // rightmost.
            int i = rtl ? n - 1 - k : k;
            DisplayObject item = items.get(i);
            float y = myPaddingTop + align(myVerticalAlign, innerHeight, heights[i]);
            item.setX((float) Math.floor(x));
            item.setY((float) Math.floor(y));
            x += widths[i] + myGap;
        }
        out.width = w;
        out.height = h;
    }
}
