/*
 * Supplies a two-page pager: page 0 is a MainFragment and page 1 a SettingsFragment, both built
 * once in the constructor.
 */
package com.evnetix.beide.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evnetix.beide.ui.MainFragment;
import com.evnetix.beide.ui.SettingsFragment;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private final int PAGER_COUNT = 2;
    private MainFragment mainFragment = null;
    private SettingsFragment settingsFragment = null;


    public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        mainFragment = new MainFragment();
        settingsFragment = new SettingsFragment();

    }

    @Override
    public Fragment getItem(int position) {
        // Each call returns the same instance for a position; a position other than 0 or 1 falls
        // through the switch and yields null, and getCount's value of two keeps the pager from
        // asking for one.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = mainFragment;
                break;
            case 1:
                fragment = settingsFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGER_COUNT;
    }

}
