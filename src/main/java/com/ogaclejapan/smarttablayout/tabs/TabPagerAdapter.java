/*
 * Feeds a ViewPager with pages inflated from the layouts of a TabItems list, taking each page's
 * title and width from its item. instantiateItem inflates and attaches the page and records a weak
 * reference to it by position; destroyItem drops that entry and detaches the view. The object
 * handed to the pager is the view itself, which is why isViewFromObject compares by identity.
 */
package com.ogaclejapan.smarttablayout.tabs;

import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class TabPagerAdapter extends PagerAdapter {

  private final TabItems items;
  /**
   * Weak references, so this map does not by itself keep a detached page view in memory; keys are
   * page positions.
   */
  private final SparseArrayCompat<WeakReference<View>> views;
  private final LayoutInflater inflater;

  public TabPagerAdapter(TabItems items) {
    this.items = items;
    // Initial capacity is the item count, one slot per possible page.
    this.views = new SparseArrayCompat<>(items.size());
    this.inflater = LayoutInflater.from(items.getContext());
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view = getItem(position).inflate(inflater, container);
    container.addView(view);
    views.put(position, new WeakReference<>(view));
    return view;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    views.remove(position);
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return object == view;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return getItem(position).getTitle();
  }

  @Override
  public float getPageWidth(int position) {
    return getItem(position).getWidth();
  }

  protected TabItem getItem(int position) {
    return items.get(position);
  }

}
