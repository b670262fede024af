/*
 * Adapts the caller's ListAdapter so that ListView receives SwipeMenuLayout rows. In getView a
 * recycled row is reused when there is one, and a new row is built otherwise. The row's inner
 * content view goes back to the caller's adapter as its convertView. The list then binds a fresh
 * menu and direction to the row. Every other method forwards to the wrapped adapter, so counts,
 * ids, enabled states, view types and data-set observers all belong to the caller.
 */
package com.dornera.timbappnfc_b.swipemenulistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the caller's adapter: every row is a SwipeMenuLayout holding the caller's view.
 */
class SwipeMenuAdapter implements WrapperListAdapter {

    private final SwipeMenuListView mList;
    private final ListAdapter mAdapter;

    SwipeMenuAdapter(SwipeMenuListView list, ListAdapter adapter) {
        mList = list;
        mAdapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a new row getContentView is null, so the caller's adapter receives a null
        // convertView and builds its own view.
        SwipeMenuLayout row = convertView instanceof SwipeMenuLayout
                ? (SwipeMenuLayout) convertView : new SwipeMenuLayout(mList);
        row.setContentView(mAdapter.getView(position, row.getContentView(), parent));
        // Binding happens after setContentView because bind ends in setOpen(false), which resets
        // the translation of whatever content view the row holds at that moment.
        mList.bindRow(row, position);
        return row;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        // Forwarding the type lets ListView hand back a row whose inner content came from the same
        // view type, which keeps the convertView passed to the caller's adapter valid.
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
