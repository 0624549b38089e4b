/*
 * Main screen: a ViewPager with a SmartTabLayout strip whose tabs are drawn by the same
 * MainPagerAdapter that supplies the pages.
 */
package com.renterel.app.module.main.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.renterel.app.R;
import com.renterel.app.common.BaseActivity;
import com.renterel.app.module.main.adapter.MainPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class MainActivity extends BaseActivity {
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be bound before setupPager, which dereferences both fields.
        bindViews();

        setupPager();
    }

    private void setupPager() {
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The custom tab view provider has to be set before setViewPager, which builds the tabs
        // from the pager's adapter.
        tabLayout.setCustomTabView(pagerAdapter);

        tabLayout.setViewPager(viewPager);
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabLayout = (SmartTabLayout) findViewById(R.id.tab_content);
    }
}
