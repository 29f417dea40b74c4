package com.evnetix.beide.base;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens. A FragmentActivity, so that a screen can hold fragments.
 */
public abstract class BaseActivity extends FragmentActivity {

    public abstract void initData();

    public abstract void initView();
}
