/*
 * The list swipes rows open. setAdapter wraps the caller's adapter, and bindRow gives each bound
 * row a new SwipeMenu from the creator. On ACTION_DOWN, startGesture records the point and the row
 * under it. On ACTION_MOVE, checkSwipe decides once per gesture whether the gesture is a
 * horizontal swipe. After that, onInterceptTouchEvent takes the gesture from the children and
 * onTouchEvent drags the row. On release the row snaps open or shut. mOpenView tracks the single
 * row that is allowed to stay open.
 */
package com.dornera.timbappnfc_b.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows open a menu when swiped horizontally.
 * Direction 1: swipe right-to-left, menu at the right end; -1: left-to-right, menu at the left end.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    /**
     * NONE means the gesture is still undecided. IGNORED leaves the rest of the gesture to
     * ListView.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPING = 1;
    private static final int TOUCH_IGNORED = 2;

    private final int mTouchSlop;
    /**
     * Kept unwrapped for the BaseSwipListAdapter check, because super holds the SwipeMenuAdapter
     * wrapper.
     */
    private ListAdapter mUserAdapter;
    private SwipeMenuCreator mMenuCreator;
    private int mDirection = 1;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private OnMenuStateChangeListener mOnMenuStateChangeListener;

    private float mDownX;
    private float mDownY;
    private int mTouchState = TOUCH_NONE;
    /**
     * The row under the finger at ACTION_DOWN, or null when the down missed every row.
     */
    private SwipeMenuLayout mTouchView;
    private SwipeMenuLayout mOpenView;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mUserAdapter = adapter;
        // The old rows belong to the previous adapter, so the gesture and open-row state are
        // dropped.
        mOpenView = null;
        mTouchView = null;
        mTouchState = TOUCH_NONE;
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(this, adapter));
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
        refreshRows();
    }

    public void setSwipeDirection(int direction) {
        // Any negative value becomes -1; zero and positive values become 1.
        mDirection = direction < 0 ? -1 : 1;
        if (mOpenView != null) {
            // The row is closed here so that onMenuClose fires. Rebinding alone would close it
            // through bind without notifying anyone.
            closeRow(mOpenView);
        }
        refreshRows();
    }

    public void AssegnaDirezione(int direction) {
        setSwipeDirection(direction);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        mOnMenuStateChangeListener = listener;
    }

    private void refreshRows() {
        // rebinds the visible rows, so they get a new menu and direction
        if (getAdapter() != null) {
            invalidateViews();
        }
    }

    void bindRow(SwipeMenuLayout row, int position) {
        // A recycled row is bound closed, so it is no longer tracked as the open one.
        if (row == mOpenView) {
            mOpenView = null;
        }
        // A new menu is built for every bind, so the creator runs once per row bind.
        SwipeMenu menu = new SwipeMenu();
        if (mMenuCreator != null) {
            mMenuCreator.create(menu);
        }
        row.bind(position, menu, mDirection);
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        // If the listener returns true the menu stays open; with no listener the row always
        // closes.
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        if (!keepOpen) {
            closeRow(row);
        }
    }

    private void openRow(SwipeMenuLayout row) {
        // Only one row may be open at a time, so any other open row is closed first.
        if (mOpenView != null && mOpenView != row) {
            closeRow(mOpenView);
        }
        boolean wasOpen = row.isOpen();
        row.setOpen(true);
        mOpenView = row;
        // onMenuOpen fires only when the row goes from closed to open, not when an open row is
        // re-opened.
        if (!wasOpen && mOnMenuStateChangeListener != null) {
            mOnMenuStateChangeListener.onMenuOpen(row.getPosition());
        }
    }

    private void closeRow(SwipeMenuLayout row) {
        boolean wasOpen = row.isOpen();
        row.setOpen(false);
        if (row == mOpenView) {
            mOpenView = null;
        }
        if (wasOpen && mOnMenuStateChangeListener != null) {
            mOnMenuStateChangeListener.onMenuClose(row.getPosition());
        }
    }

    private boolean canSwipe(SwipeMenuLayout row) {
        // A width of 0 means the menu has no items or has not been measured yet.
        if (row.getMenuWidth() <= 0) {
            return false;
        }
        // A BaseSwipListAdapter can refuse swiping for each position; any other adapter allows
        // every row.
        return !(mUserAdapter instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) mUserAdapter).getSwipEnableByPosition(row.getPosition());
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = TOUCH_NONE;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        // pointToPosition returns an adapter position, while children are indexed from the first
        // visible row. For example, with first visible 5, position 7 is child 2.
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        mTouchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        // A down on another row closes the open row. A down on the open row keeps it open so it
        // can be dragged shut.
        if (mOpenView != null && mOpenView != mTouchView) {
            closeRow(mOpenView);
        }
    }

    /** Decides, once the finger passes the touch slop, whether this gesture swipes a row. */
    private boolean checkSwipe(MotionEvent ev) {
        // Once the state is decided it holds for the rest of the gesture.
        if (mTouchState != TOUCH_NONE) {
            return mTouchState == TOUCH_SWIPING;
        }
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // While the finger is within the slop on both axes, the state stays NONE and the next move
        // checks again.
        if (dx <= mTouchSlop && dy <= mTouchSlop) {
            return false;
        }
        // Ties count as vertical. A vertical gesture, a missed row or a row that cannot swipe
        // becomes IGNORED, so the list can scroll.
        if (dy >= dx || mTouchView == null || !canSwipe(mTouchView)) {
            mTouchState = TOUCH_IGNORED;
            return false;
        }
        mTouchState = TOUCH_SWIPING;
        // drop the list's own pressed state, pending clicks and scrolling for this gesture
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            // This keeps scrolling parents from taking the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchView.getPosition());
        }
        // The first swipe runs at once so the row catches up with the finger that has already
        // passed the slop.
        mTouchView.swipe(ev.getX() - mDownX);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (action == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
            // Returning true from intercept sends the rest of the gesture to onTouchEvent, and the
            // child under the finger receives ACTION_CANCEL.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The same down can reach startGesture both here and in onInterceptTouchEvent; the
            // second run records the same point and row.
            startGesture(ev);
        } else if (action == MotionEvent.ACTION_MOVE) {
            checkSwipe(ev);
        }
        // When the gesture is not a swipe, ListView handles its own scrolling and clicks.
        if (mTouchState != TOUCH_SWIPING) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            mTouchView.swipe(ev.getX() - mDownX);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchState = TOUCH_NONE;
            SwipeMenuLayout row = mTouchView;
            if (action == MotionEvent.ACTION_CANCEL) {
                // A cancel snaps the row back to its last settled state.
                row.setOpen(row.isOpen());
            } else if (row.getOffset() > row.getMenuWidth() / 2) {
                openRow(row);
            } else {
                closeRow(row);
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeEnd(row.getPosition());
            }
        }
        return true;
    }
}
