/*
 * A PagerAdapter with a fixed page count that asks a PageProvider for each page view and adds it
 * to the container.
 */
package com.obvivik.cleaner.security.applock.page;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class PageAdapter extends PagerAdapter {


    public interface PageProvider {
        View getViewPage(int position);
    }

    private int pageCount;
    private PageProvider provider;


    public PageAdapter(int count, PageProvider provider) {
        this.pageCount = count;
        this.provider = provider;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * The provider's view is added directly, so it must not already have a parent; the view itself
     * is the key checked in isViewFromObject.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = provider.getViewPage(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((View) object));
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
