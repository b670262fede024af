/*
 * One menu button as data: a background drawable, an icon resource id and a width in pixels, which
 * SwipeMenuLayout.bind turns into an ImageView.
 */
package com.dornera.timbappnfc_b.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: background, icon resource and width in pixels.
 */
public class SwipeMenuItem {

    private Drawable mBackground;
    /**
     * A value of 0 means no icon; bind then skips setImageResource.
     */
    private int mIcon;
    /**
     * A value of 0 or below makes bind use WRAP_CONTENT for this button.
     */
    private int mWidth;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }
}
