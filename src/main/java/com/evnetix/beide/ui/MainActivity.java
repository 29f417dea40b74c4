/*
 * onCreate sets the layout, binds BleService, then fills the view pager; onDestroy unbinds with
 * the same connection object. Both connection callbacks are empty, so the bind only keeps the
 * service created while this activity exists.
 */
package com.evnetix.beide.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.viewpager.widget.ViewPager;

import com.evnetix.beide.R;
import com.evnetix.beide.adapter.MyFragmentPagerAdapter;
import com.evnetix.beide.base.BaseActivity;
import com.evnetix.beide.ble.BleService;

/**
 * The launcher: the home and settings pages, and the bound BleService that drives the BLE link.
 */
public class MainActivity extends BaseActivity {

    /**
     * Held in a final field because unbindService must receive the same ServiceConnection instance
     * that bindService was given.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initData();
        initView();
    }

    @Override
    public void initData() {
        // BIND_AUTO_CREATE creates the service if it is not yet running; the binder passed to
        // onServiceConnected is ignored.
        bindService(new Intent(this, BleService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void initView() {
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in initData before the activity goes away.
        unbindService(connection);
        super.onDestroy();
    }
}
