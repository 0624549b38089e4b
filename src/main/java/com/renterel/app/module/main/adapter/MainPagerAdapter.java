/*
 * Feeds MainActivity's pager three pages and also acts as the tab provider for SmartTabLayout.
 * Each page is an ImageView showing the launch image. Each tab is an ImageView using a selector
 * drawable, so a tab's selected state drives its look.
 */
package com.renterel.app.module.main.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renterel.app.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class MainPagerAdapter extends PagerAdapter implements SmartTabLayout.TabProvider {
    private int[] tabIcons = new int[3];
    private Context context;

    public MainPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Fixed at three, which is why instantiateItem only handles positions 0 to 2.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the views themselves, so the object returned by instantiateItem is
        // the page view.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView done in instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        // All three positions build the same view; a position outside 0 to 2 would leave view null
        // before addView.
        switch(position) {
            case 0:
                view = createIconView();
                break;
            case 1:
                view = createIconView();
                break;
            case 2:
                view = createIconView();
                break;
        }
        container.addView(view);

        return view;
    }

    private View createIconView() {
        ImageView tab = new ImageView(context);
        tab.setImageResource(R.mipmap.launch);

        return tab;
    }

    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        ImageView tab = new ImageView(context);
        tab.setImageResource(R.drawable.selector_main_tab);

        return tab;
    }
}
