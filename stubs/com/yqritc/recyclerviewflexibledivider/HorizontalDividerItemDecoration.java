/*
 * Stand-in for the RecyclerView-FlexibleDivider library's HorizontalDividerItemDecoration, which no
 * package registry here serves. Written for this app from its calls: it draws a line of the
 * builder's colour and size under each row, inset by the left and right margins.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mLeftMargin;
    private final int mRightMargin;
    private final int mSize;

    private HorizontalDividerItemDecoration(Builder builder) {
        mPaint.setColor(builder.mColor);
        mLeftMargin = builder.mLeftMargin;
        mRightMargin = builder.mRightMargin;
        mSize = builder.mSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last included, gets the divider's space here; the library by default
        // leaves none after the last row.
        outRect.set(0, 0, 0, mSize);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + mLeftMargin;
        int right = parent.getWidth() - parent.getPaddingRight() - mRightMargin;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom() + (int) child.getTranslationY();
            canvas.drawRect(left, top, right, top + mSize, mPaint);
        }
    }

    public static class Builder {
        private int mColor;
        private int mLeftMargin;
        private int mRightMargin;
        private int mSize = 1;

        /**
         * The context is ignored here, so with no colour set the line is transparent, where the
         * library falls back to the theme's list divider.
         */
        public Builder(Context context) {
        }

        public Builder color(int color) {
            mColor = color;
            return this;
        }

        public Builder margin(int leftMargin, int rightMargin) {
            mLeftMargin = leftMargin;
            mRightMargin = rightMargin;
            return this;
        }

        public Builder size(int size) {
            mSize = size;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
