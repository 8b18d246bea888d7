/*
 * A RecyclerView decoration that reserves space for the theme's list divider ahead of each item
 * and paints it, letting a view holder decide through DividerAware whether it gets one.
 * getItemOffsets adds edge padding, padding and divider room, and onDraw paints the divider for
 * each attached child that qualifies; position 0 never gets a divider. Extra edge padding goes on
 * the first content item, position 1 while skipFirst is set, and on the last item.
 */
package com.ElreRio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * The theme's android:listDivider drawable; its intrinsic height or width sets how much room a
     * divider takes.
     */
    private Drawable divider;
    private int orientation;
    private boolean skipFirst;
    private boolean drawAll;
    private int padding;
    private int edgePadding;

    // List item decoration that allows certain items to skip the drawing of dividers.
    // If implemented, this class understands the DividerAware interface.
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Position 0 is treated as a header, so the leading edge padding goes to position 1.
        this.skipFirst = true;
        this.padding = context
                .getResources()
                .getDimensionPixelOffset(R.dimen.material_padding);
        this.edgePadding = padding;
    }

    public interface DividerAware {
        boolean shouldDivide();
    }

    /**
     * A holder implementing DividerAware decides for itself; any other holder falls back to
     * drawAll.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if(holder instanceof DividerAware) return ((DividerAware) holder).shouldDivide();
        return drawAll;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int total = parent.getAdapter().getItemCount();

        int headerEdge = 0;
        int tailEdge = 0;

        // Only one edge is chosen per item, so when the first content item is also the last, it
        // gets the header edge alone.
        if(position == (skipFirst ? 1 : 0)) {
            headerEdge = edgePadding;
        } else if(position == parent.getAdapter().getItemCount() - 1) {
            tailEdge = edgePadding;
        }

        if(position > 0 && shouldDrawDivider(view, parent)) {
            if(orientation == LinearLayoutManager.VERTICAL) {
                // Example: padding 16, edge padding 16 and a 1-pixel divider give position 1 with
                // skipFirst a top offset of 16 + 16 + 1 = 33, and a middle item 17.
                outRect.set(0, headerEdge + (padding) + divider.getIntrinsicHeight(), 0, tailEdge);
            } else {
                outRect.set(headerEdge + (padding) + divider.getIntrinsicWidth(), 0, tailEdge, 0);
            }
        } else {
            // Items without a divider still get their edge padding.
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, headerEdge, 0, tailEdge);
            } else {
                outRect.set(headerEdge, 0, tailEdge, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dHeight = divider.getIntrinsicHeight();

            // Index 0 is the first attached child, not adapter position 0, so the header is
            // skipped by its layout position instead.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // The same position and holder test as getItemOffsets, so dividers are drawn only
                // for items that had room reserved.
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Translation is added so dividers follow items during animations, rounded by
                    // adding 0.5 before truncating: translation 2.6 and top 100 with no margin
                    // give 103.
                    int top = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                    int bottom = top + dHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Horizontal lists place the divider from the child's left edge in the same
                    // way, using its x translation.
                    int left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                    int right = left + dWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
