/*
 * List adapter base in which every row allows swiping unless a subclass overrides the per-position
 * check.
 */
package com.dornera.timbappnfc_b.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
    public boolean getSwipEnableByPosition(int position){
        return true;
    }
}
