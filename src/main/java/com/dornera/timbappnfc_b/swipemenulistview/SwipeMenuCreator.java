/*
 * Callback interface whose single method is handed a SwipeMenu object to work on.
 */
package com.dornera.timbappnfc_b.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
