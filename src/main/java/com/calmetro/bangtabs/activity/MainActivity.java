package com.calmetro.bangtabs.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;

import com.calmetro.bangtabs.BaseActivity;
import com.calmetro.bangtabs.R;
import com.calmetro.bangtabs.fragment.SearchFragment;
import com.calmetro.bangtabs.fragment.TabsFragment;

/**
 * The launcher: three tabs, the hot list and the favourites (both TabsFragment, told apart by the
 * tab's tag) and the search.
 */
public class MainActivity extends BaseActivity {
    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(R.string.tab_tabs, R.string.title_tabs, TabsFragment.class);
        addTab(R.string.tab_favorites, R.string.title_favorites, TabsFragment.class);
        addTab(R.string.tab_search, R.string.title_search, SearchFragment.class);
    }

    private void addTab(int tag, int title, Class<?> fragment) {
        mTabHost.addTab(mTabHost.newTabSpec(getString(tag)).setIndicator(getString(title)), fragment, null);
    }

    /**
     * The tag of the tab being shown; a TabsFragment reads it in onCreate to pick its list.
     */
    public String getCurrentTabTag() {
        return mTabHost.getCurrentTabTag();
    }
}
