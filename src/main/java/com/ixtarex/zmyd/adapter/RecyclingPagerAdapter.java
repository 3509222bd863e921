package com.ixtarex.zmyd.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixtarex.zmyd.unit.ViewRecycler;

/**
 * A {@link android.support.v4.view.PagerAdapter} which recycles views for a smooth and efficient
 * paging experience.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    /**
     * A view type that turns off reuse: views of this type are never taken from or returned to the
     * recycler.
     */
    static final int NO_VIEW = -1;
    private final ViewRecycler recycleBin;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    RecyclingPagerAdapter(ViewRecycler viewRecycler) {
        recycleBin = viewRecycler;
        // Called from the constructor, so an override of getViewTypeCount runs before the
        // subclass's fields are set.
        recycleBin.setViewTypeCount(getViewTypeCount());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        // Active views are scrapped first, so pages rebuilt after the change can reuse them.
        recycleBin.scrapActiveViews();
        super.notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final int viewType = getItemViewType(position);
        final View view;
        if (viewType != NO_VIEW) {
            // A recycled view may be null. getView must inflate a view when it gets null.
            final View recycledView = recycleBin.getScrapView(position, viewType);
            view = getView(position, recycledView, container);
        } else {
            view = getView(position, null, container);
        }
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View) object;
        container.removeView(view);
        final int viewType = getItemViewType(position);
        if (viewType != NO_VIEW) {
            // The removed page goes back into the recycler under its type, so a later
            // instantiateItem can reuse it.
            recycleBin.addScrapView(view, position, viewType);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own View, as instantiateItem returns it.
        return view == object;
    }

    /**
     * Returns the number of types of {@link View}s that will be created by
     * {@link #getView(int, android.view.View, android.view.ViewGroup)}.
     *
     * Each type represents a set of views that can be converted in
     * {@link #getView(int, android.view.View, android.view.ViewGroup)}. If the adapter always
     * returns the same type of View for all items, this method should return 1.
     *
     * @return
     * The number of types of Views that will be created by this adapter
     */
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Returns the type of View that will be created by
     * {@link #getView(int, android.view.View, android.view.ViewGroup)} for the specified item.
     *
     * @param position
     * The position of the item within the adapter's data set whose view type we
     * want
     *
     * @return
     * An integer representing the type of View. Two views should share the same
     * type if one can be converted to the other in
     * {@link #getView(int, android.view.View, android.view.ViewGroup)}. Note: Integers must be in
     * the range 0 to getViewTypeCount() - 1. {@link #NO_VIEW} is a special
     * type which indicates that no views can be reused.
     *
     * @see #NO_VIEW
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param position
     * The position of the item within the adapter's data set of the item
     * whose view we want.
     * @param convertView
     * The old view to reuse, if possible. Note: You should check that this
     * view is non-null and of an appropriate type before using.
     * @param container
     * The parent that this view will eventually be attached to
     *
     * @return
     * A View corresponding to the data at the specified position.
     */
    public abstract View getView(int position, View convertView, ViewGroup container);
}
