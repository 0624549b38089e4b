/*
 * Builds two tabs on one layout, the second half as wide, and attaches the adapter to a ViewPager
 * inside a real activity. It lays the pager out at 480 pixels square, then checks the count, the
 * title and the widths, and that both pages were inflated.
 */
package com.ogaclejapan.smarttablayout.tabs;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renterel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TabPagerAdapterTest {

    @Test
    public void showsEachItemsLayoutWithItsTitleAndWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabItems items = TabItems.builder(activity)
                .add("main", R.layout.activity_main)
                .add(TabItem.of("half", 0.5f, R.layout.activity_main))
                .build();
        TabPagerAdapter adapter = new TabPagerAdapter(items);
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        int exactly = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        // Measure and layout make the pager create its pages; without them, getChildCount would
        // find no children.
        pager.measure(exactly, exactly);
        pager.layout(0, 0, 480, 480);

        assertEquals(2, adapter.getCount());
        assertEquals("half", adapter.getPageTitle(1));
        assertEquals(1.0f, adapter.getPageWidth(0), 0f);
        assertEquals(0.5f, adapter.getPageWidth(1), 0f);
        assertEquals(2, pager.getChildCount());
        assertNotNull(pager.getChildAt(1).findViewById(R.id.tab_content));
    }
}
