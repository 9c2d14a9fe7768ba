/*
 * Arranges children in rows. onMeasure and onLayout each walk the visible children with the same
 * wrap rule: the first to size the layout, the second to place the rows. Changing the rule in one
 * means changing it in the other. Each row is as tall as its tallest child, and the gap below it
 * is the largest vertical spacing among its children. Subclasses move each row sideways through
 * rowOffset, which CenteredFlowLayout uses to centre rows.
 */
package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them onto a new row when the width runs out.
 * Each child's LayoutParams carry the space left after it on its row and below its row; children
 * are always measured at their wrapped size.
 */
public class FlowLayout extends ViewGroup {
    private static final String TAG = "FlowLayout";

    /**
     * The two ints are the horizontal and vertical spacing after the child, in pixels, not a size.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontal_spacing;
        public final int vertical_spacing;

        public LayoutParams(int horizontal_spacing, int vertical_spacing) {
            // The child's own size is always WRAP_CONTENT, and onMeasure never reads it; every
            // child is measured against the available width instead.
            super(WRAP_CONTENT, WRAP_CONTENT);
            // WRAP_CONTENT and MATCH_PARENT are negative and mean no spacing here.
            this.horizontal_spacing = Math.max(0, horizontal_spacing);
            this.vertical_spacing = Math.max(0, vertical_spacing);
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // This is the width left for children once padding is taken off. It can be negative, hence
        // the clamp to zero in the AT_MOST spec below.
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean unbounded = widthMode == MeasureSpec.UNSPECIFIED;
        // Children get at most the available width, so one wider than the layout is cut to it.
        // With no width limit they take what they want and no row ever wraps.
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        int rowSpacing = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space and add no spacing.
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            // A child wraps only when it would pass the right edge and is not first in its row.
            // Example: available 100, widths 40, 40, 40 and horizontal spacing 10. x goes 0, 50,
            // 100, and the third child (100 + 40 > 100) starts a new row.
            if (!unbounded && x > 0 && x + w > available) {
                y += rowHeight + rowSpacing;
                x = 0;
                rowHeight = 0;
                rowSpacing = 0;
            }
            // widest measures the row up to the child's right edge, leaving out the spacing after
            // the last child.
            widest = Math.max(widest, x + w);
            x += w + lp.horizontal_spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            rowSpacing = Math.max(rowSpacing, lp.vertical_spacing);
        }
        // The last row's vertical spacing is not added, so vertical spacing only falls between
        // rows.
        int contentHeight = y + rowHeight;

        // EXACTLY takes the parent's width. AT_MOST and UNSPECIFIED take the widest row plus
        // padding, and AT_MOST is then capped at its size.
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : widest + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are worked out again here from the width actually given, with the same wrap rule as
        // onMeasure.
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int rowStart = 0;
        int y = getPaddingTop();
        while (rowStart < getChildCount()) {
            // Collects one row: the children that fit before the width runs out.
            int x = 0;
            int rowHeight = 0;
            int rowSpacing = 0;
            int rowEnd = rowStart;
            int rowWidth = 0;
            for (; rowEnd < getChildCount(); rowEnd++) {
                View child = getChildAt(rowEnd);
                if (child.getVisibility() == GONE) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth();
                // The x > 0 test lets a row's first child in even when it is wider than available,
                // so each pass moves rowEnd on and the outer loop ends. The child that breaks the
                // row becomes the first of the next one.
                if (x > 0 && x + w > available) break;
                // rowWidth stops at the last child's right edge, without its trailing spacing, so
                // rowOffset sees the width actually drawn.
                rowWidth = x + w;
                x += w + lp.horizontal_spacing;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                rowSpacing = Math.max(rowSpacing, lp.vertical_spacing);
            }
            // CenteredFlowLayout returns half the unused width here; the base class returns 0.
            int left = getPaddingLeft() + rowOffset(available, rowWidth);
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + lp.horizontal_spacing;
            }
            // The next row starts below this row's tallest child plus the largest vertical spacing
            // found in it.
            y += rowHeight + rowSpacing;
            rowStart = rowEnd;
        }
    }

    /**
     * Where a row of the given width starts inside the available width: at the left edge here.
     */
    protected int rowOffset(int availableWidth, int rowWidth) {
        return 0;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only FlowLayout.LayoutParams pass, so ViewGroup replaces any other params through
        // generateLayoutParams. That keeps the casts in onMeasure and onLayout from failing.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get 1 px of spacing each way.
        return new LayoutParams(1, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Params of another type are replaced, not converted: their sizes and margins are dropped
        // for 1 px spacing.
        return new LayoutParams(1, 1);
    }
}
