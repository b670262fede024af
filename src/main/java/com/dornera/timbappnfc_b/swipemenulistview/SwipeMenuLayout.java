/*
 * Each row is created by SwipeMenuAdapter, given its menu by SwipeMenuListView.bindRow, and moved
 * by the list's touch handling through swipe and setOpen. Each button reports its index back to
 * the list through onMenuItemClick. The content view sits at child index 0 and the menu at index
 * 1. onMeasure sizes the menu to the content's height, and its measured width becomes the upper
 * limit of the offset.
 */
package com.dornera.timbappnfc_b.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * One list row: the caller's content view with the menu drawn over one of its ends.
 * The offset is how many pixels of the menu show (0 = closed, menu width = open).
 */
class SwipeMenuLayout extends FrameLayout {

    private final SwipeMenuListView mList;
    private final LinearLayout mMenuView;
    private View mContentView;
    private SwipeMenu mMenu;
    private int mPosition;
    /**
     * A value of 1 places the menu at the right and -1 at the left; setOffset uses the same sign
     * for both translations.
     */
    private int mDirection = 1;
    private int mOffset;
    /**
     * Holds the settled state; swipe measures each drag from it, so a drag on an open row starts
     * from the full menu width.
     */
    private boolean mOpen;

    SwipeMenuLayout(SwipeMenuListView list) {
        super(list.getContext());
        mList = list;
        mMenuView = new LinearLayout(getContext());
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        // The menu stays invisible while the row is closed; setOffset shows it only while the
        // offset is above 0.
        mMenuView.setVisibility(INVISIBLE);
        addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    View getContentView() {
        return mContentView;
    }

    void setContentView(View content) {
        // The caller's adapter returns the same view when it reuses convertView; returning early
        // avoids removing the view and adding it back.
        if (content == mContentView) {
            return;
        }
        if (mContentView != null) {
            removeView(mContentView);
        }
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        // The content keeps its own height, while its width is forced to MATCH_PARENT.
        int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
        // index 0: the menu stays on top of the content
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        mContentView = content;
    }

    void bind(int position, SwipeMenu menu, int direction) {
        mPosition = position;
        mMenu = menu;
        mDirection = direction;
        // Rows are recycled, so the buttons of the previous menu are dropped before the new ones
        // are built.
        mMenuView.removeAllViews();
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            ImageView view = new ImageView(getContext());
            view.setBackground(item.getBackground());
            if (item.getIcon() != 0) {
                view.setImageResource(item.getIcon());
            }
            view.setScaleType(ImageView.ScaleType.CENTER);
            // The index is captured for the listener so that clicks report the button's place
            // within the menu.
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mList.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            int width = item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT;
            mMenuView.addView(view, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
        }
        LayoutParams lp = (LayoutParams) mMenuView.getLayoutParams();
        lp.gravity = direction < 0 ? Gravity.LEFT : Gravity.RIGHT;
        mMenuView.setLayoutParams(lp);
        // Every bind leaves the row closed, including a row that was open before it was recycled.
        setOpen(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mContentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // the row is as tall as its content; the menu gets exactly that height
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(mContentView.getMeasuredHeight(), heightMeasureSpec);
        // With an UNSPECIFIED width the menu takes the sum of its buttons' widths, and that value
        // becomes getMenuWidth.
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    int getPosition() {
        return mPosition;
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    int getMenuWidth() {
        // Returns 0 before the first measure and for an empty menu; canSwipe refuses such rows.
        return mMenuView.getMeasuredWidth();
    }

    int getOffset() {
        return mOffset;
    }

    boolean isOpen() {
        return mOpen;
    }

    void setOpen(boolean open) {
        mOpen = open;
        setOffset(open ? getMenuWidth() : 0);
    }

    /** Follows a finger that moved dx pixels since it went down. */
    void swipe(float dx) {
        // Worked example: direction 1, a closed row, menu width 200 and a finger moved 80 px left
        // (dx -80) give 0 - 1*(-80) = 80. For an open row with dx +50 the result is 200 - 50 =
        // 150.
        setOffset((int) ((mOpen ? getMenuWidth() : 0) - mDirection * dx));
    }

    private void setOffset(int offset) {
        // The offset is clamped to 0..menu width. With offset 80 and width 200 the content moves
        // -80 and the menu moves 120, so 80 px of the menu show at the right edge. With direction
        // -1 both signs flip.
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        if (mContentView != null) {
            mContentView.setTranslationX(-mDirection * mOffset);
        }
        mMenuView.setTranslationX(mDirection * (getMenuWidth() - mOffset));
        mMenuView.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
    }
}
