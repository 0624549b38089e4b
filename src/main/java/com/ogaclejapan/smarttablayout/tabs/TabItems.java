/*
 * Collects TabItem entries bound to a Context through a fluent Builder whose add calls append to
 * one TabItems instance in call order. build returns that same instance rather than a copy, so
 * adding through the builder after build still changes the returned list.
 */
package com.ogaclejapan.smarttablayout.tabs;

import android.content.Context;
import android.support.annotation.LayoutRes;

import com.ogaclejapan.smarttablayout.utils.PagerItems;

public class TabItems extends PagerItems<TabItem> {

  public TabItems(Context context) {
    super(context);
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  public static class Builder {

    private final TabItems items;

    public Builder(Context context) {
      this.items = new TabItems(context);
    }

    /**
     * Goes through TabItem.of, so the tab gets the default width of 1.0f.
     */
    public Builder add(CharSequence title, @LayoutRes int layoutId) {
      return add(TabItem.of(title, layoutId));
    }

    public Builder add(TabItem item) {
      items.add(item);
      return this;
    }

    public TabItems build() {
      return items;
    }

  }

}
