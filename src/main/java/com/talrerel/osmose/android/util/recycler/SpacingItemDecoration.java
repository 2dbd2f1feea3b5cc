/*
 * Item decoration that gives each decorated item the same spacing on every enabled side and, when
 * drawOutline is set, paints those gutters with its paint. Both passes call super first, so the
 * adapter reference behind isDecorated reflects the current RecyclerView.
 */
package com.talrerel.osmose.android.util.recycler;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingItemDecoration extends AdapterItemDecoration {

    /**
     * Gap in pixels applied to each enabled side of an item.
     */
    private final int spacing;
    private boolean drawOutline;
    /**
     * All four sides start enabled.
     */
    private boolean drawTop = true;
    private boolean drawBottom = true;
    private boolean drawLeft = true;
    private boolean drawRight = true;
    private Paint paint = new Paint(Color.WHITE);

    public SpacingItemDecoration(final int spacing) {
        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Sides that are not enabled keep the base offset of 0; with spacing 8 and all sides on,
        // two adjacent items end up 16 apart.
        if (isDecorated(parent.getChildAdapterPosition(view))) {
            if (drawLeft) {
                outRect.left = spacing;
            }
            if (drawRight) {
                outRect.right = spacing;
            }
            if (drawTop) {
                outRect.top = spacing;
            }
            if (drawBottom) {
                outRect.bottom = spacing;
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        if (drawOutline) {
            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                // Each strip extends spacing past the child's edges so the corners are covered; a
                // child spanning 0..100 by 0..50 with spacing 8 gets a top strip from (-8, -8) to
                // (108, 0).
                if (isDecorated(parent.getChildAdapterPosition(child))) {
                    final int left = child.getLeft();
                    final int top = child.getTop();
                    final int right = child.getRight();
                    final int bottom = child.getBottom();

                    if (drawTop) {
                        canvas.drawRect(left - spacing, top - spacing, right + spacing, top, paint);
                    }
                    if (drawLeft) {
                        canvas.drawRect(left - spacing, top - spacing, left, bottom + spacing, paint);
                    }
                    if (drawBottom) {
                        canvas.drawRect(left - spacing, bottom, right + spacing, bottom + spacing, paint);
                    }
                    if (drawRight) {
                        canvas.drawRect(right, top - spacing, right + spacing, bottom + spacing, paint);
                    }
                }
            }
        }
    }
}
