/*
 * Pairs a pager title and width with a layout resource, so each tab's content view is inflated on
 * demand from that layout; both static factories create it, and the shorter one defaults the width
 * to 1.0f.
 */
package com.ogaclejapan.smarttablayout.tabs;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.utils.PagerItem;

public class TabItem extends PagerItem {

  private final int layoutId;

  protected TabItem(CharSequence title, float width, @LayoutRes int layoutId) {
    super(title, width);
    this.layoutId = layoutId;
  }

  public static TabItem of(CharSequence title, @LayoutRes int layoutId) {
    return of(title, 1.0f, layoutId);
  }

  public static TabItem of(CharSequence title, float width, @LayoutRes int layoutId) {
    return new TabItem(title, width, layoutId);
  }

  /**
   * Passes false for attachToRoot because the caller adds the view itself, as TabPagerAdapter does
   * with container.addView; attaching here as well would add it twice.
   */
  public View inflate(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(layoutId, container, false);
  }

}
