/*
 * Measures and lays out five fixed-size tiles in a FlowLayout and a CenteredFlowLayout 330 px
 * wide, then checks each tile's left and top and the left layout's height. layOut adds the same
 * tiles to either layout, so the two results differ only in how each row is aligned.
 */
package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The flow layouts of the word questions: tiles wrap onto rows, left-aligned or centred. */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    /** Five 100 px tiles, 10 px apart, in 330 px: rows of three and two; tile widths 320 and 210. */
    @Test
    public void tilesWrapOntoRowsThatAreCentredOrLeftAligned() {
        Context context = RuntimeEnvironment.getApplication();
        FlowLayout left = layOut(new FlowLayout(context));
        FlowLayout centred = layOut(new CenteredFlowLayout(context));

        // The height is two rows of 50 plus one 10 px gap: 50 + 10 + 50 = 110.
        assertEquals(110, left.getMeasuredHeight());
        // Each tile plus its 10 px gap steps 110 px, so x = 0, 110, 220. The fourth tile would
        // need 330 + 100 px, so it wraps to top 50 + 10 = 60.
        int[][] leftAt = {{0, 0}, {110, 0}, {220, 0}, {0, 60}, {110, 60}};
        // Centring splits each row's leftover space. Row one: 330 - 320 = 10, so it shifts by 5.
        // Row two: 330 - 210 = 120, so it shifts by 60.
        int[][] centredAt = {{5, 0}, {115, 0}, {225, 0}, {60, 60}, {170, 60}};
        for (int i = 0; i < 5; i++) {
            assertEquals("left " + i, leftAt[i][0], left.getChildAt(i).getLeft());
            assertEquals("left " + i, leftAt[i][1], left.getChildAt(i).getTop());
            assertEquals("centred " + i, centredAt[i][0], centred.getChildAt(i).getLeft());
            assertEquals("centred " + i, centredAt[i][1], centred.getChildAt(i).getTop());
        }
    }

    static FlowLayout layOut(FlowLayout layout) {
        for (int i = 0; i < 5; i++) {
            View tile = new View(layout.getContext()) {
                @Override
                protected void onMeasure(int width, int height) {
                    // Each tile is 100x50 whatever spec it is given, which fixes the numbers in
                    // the test.
                    setMeasuredDimension(100, 50);
                }
            };
            layout.addView(tile, new FlowLayout.LayoutParams(10, 10));
        }
        // The width is exactly 330 and the height unspecified, so the measured height comes from
        // the rows alone.
        layout.measure(MeasureSpec.makeMeasureSpec(330, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 330, layout.getMeasuredHeight());
        return layout;
    }
}
