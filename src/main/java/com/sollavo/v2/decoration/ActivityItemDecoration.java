/*
 * Adds a divider below each row of a RecyclerView except the adapter's last item. getItemOffsets
 * reserves a gap under the row that is as tall as the divider's intrinsic height. onDraw then
 * paints the divider into that gap, indented on the start side. The same last-item test is used in
 * both, so no space is reserved and nothing is drawn under the final row. A null divider reserves
 * no space and draws nothing.
 */
package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider drawable under every row of the activity feed but the last, indented from the
 * start edge by the given number of pixels.
 */
public class ActivityItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int startInset;

    public ActivityItemDecoration(Context context, int startInset, Drawable divider) {
        this.startInset = startInset;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The divider's intrinsic height sets the size of the gap; a drawable with no intrinsic
        // height reports -1.
        if (divider != null && !isLastItem(view, parent, state)) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        boolean isRtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // In left-to-right layouts the inset moves the left edge in; in right-to-left layouts it
        // moves the right edge in. For example, with a width of 1080, no padding and an inset of
        // 72, an RTL divider spans 0 to 1008.
        int left = parent.getPaddingLeft() + (isRtl ? 0 : startInset);
        int right = parent.getWidth() - parent.getPaddingRight() - (isRtl ? startInset : 0);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLastItem(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The child's bottom margin and its translationY are included, so the divider stays
            // under a row while that row is moving in an animation.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }

    private boolean isLastItem(View view, RecyclerView parent, RecyclerView.State state) {
        // Compares the view's adapter position with the last index of the item count in
        // RecyclerView.State, which is the count used for the current layout pass.
        return parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
    }
}
