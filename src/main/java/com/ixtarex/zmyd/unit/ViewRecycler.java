/*
 * Holds two sparse arrays per view type: removed pages (scrap) and pages handed out (active).
 * getScrapView moves a view from scrap to active, addScrapView moves it back, and scrapActiveViews
 * reclaims the detached ones. setViewTypeCount must run first, and every viewType must be in 0 to
 * count − 1.
 */
package com.ixtarex.zmyd.unit;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps the pages a pager adapter has removed, per view type, so later pages reuse them instead of
 * inflating new ones. A page handed out again counts as active until it comes back through
 * addScrapView.
 */
public class ViewRecycler {
    // Per view type, keyed by the position the view was last used at.
    private SparseArray<View>[] scrapViews;
    /**
     * Per view type, the views handed out by getScrapView, keyed by the position they were given
     * for.
     */
    private SparseArray<View>[] activeViews;

    @SuppressWarnings("unchecked")
    public void setViewTypeCount(int viewTypeCount) {
        scrapViews = new SparseArray[viewTypeCount];
        activeViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
            activeViews[i] = new SparseArray<View>();
        }
    }

    /**
     * Prefers the view last used at the same position. Returns null when no view of this type is
     * left.
     */
    public View getScrapView(int position, int viewType) {
        SparseArray<View> scrap = scrapViews[viewType];
        if (scrap.size() == 0) {
            return null;
        }
        int index = scrap.indexOfKey(position);
        if (index < 0) {
            // Without an exact match, the entry with the highest position is used, because
            // SparseArray keeps its keys sorted. Example: with scrap at 2 and 5, a request for 3
            // gets the view from 5.
            index = scrap.size() - 1;
        }
        View view = scrap.valueAt(index);
        scrap.removeAt(index);
        activeViews[viewType].put(position, view);
        return view;
    }

    public void addScrapView(View view, int position, int viewType) {
        SparseArray<View> active = activeViews[viewType];
        // indexOfValue compares by identity, so a view that getScrapView never handed out is
        // simply added to scrap.
        int index = active.indexOfValue(view);
        if (index >= 0) {
            active.removeAt(index);
        }
        // A second view put at the same position replaces the first in scrap, and the first is no
        // longer kept.
        scrapViews[viewType].put(position, view);
    }

    /**
     * On a data change, active views that are no longer attached to a parent go back to the scrap;
     * views still shown stay active.
     */
    public void scrapActiveViews() {
        for (int type = 0; type < activeViews.length; type++) {
            SparseArray<View> active = activeViews[type];
            // The loop runs backwards so that removeAt does not shift entries that have not been
            // checked yet.
            for (int i = active.size() - 1; i >= 0; i--) {
                if (active.valueAt(i).getParent() == null) {
                    scrapViews[type].put(active.keyAt(i), active.valueAt(i));
                    active.removeAt(i);
                }
            }
        }
    }
}
