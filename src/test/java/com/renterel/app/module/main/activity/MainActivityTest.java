/*
 * Builds MainActivity and checks that its ViewPager has three pages with matching tabs in the
 * SmartTabLayout, and that tapping a tab turns the pager to that page and moves the selected
 * state.
 */
package com.renterel.app.module.main.activity;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.renterel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensThreePagesWithTheAdaptersTabsAndATabTapTurnsThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_content);
        SmartTabLayout tabs = (SmartTabLayout) activity.findViewById(R.id.tab_content);

        assertEquals(3, pager.getAdapter().getCount());
        // Tabs are ImageViews, so their selected state drives the drawable selector compared at
        // the end.
        ImageView first = (ImageView) tabs.getTabAt(0);
        ImageView last = (ImageView) tabs.getTabAt(2);
        assertTrue(first.isSelected());

        // Clicking the third tab must set the pager to index 2 and move selection off the first
        // tab.
        last.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(last.isSelected());
        assertFalse(first.isSelected());
        // the selector shows the selected tab differently
        assertNotEquals(first.getDrawable().getCurrent().getConstantState(),
                last.getDrawable().getCurrent().getConstantState());
    }
}
