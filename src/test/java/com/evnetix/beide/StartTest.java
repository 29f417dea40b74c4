package com.evnetix.beide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.evnetix.beide.bms.BmsStandIn;
import com.evnetix.beide.ui.MainFragment;
import com.evnetix.beide.ui.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** SPUtils keeps the first test's preferences for the whole run: leave them as found. */
    @After
    public void forget() {
        SPUtils.getInstance().clear();
    }

    /** Job 1: App seeds the password once; the launcher shows both pages and binds BleService, whose receiver and notify loop run. */
    @Test
    public void launchRunsAppPagesAndService() {
        assertEquals("BD0000", SPUtils.getInstance().getString("password"));
        SPUtils.getInstance().put("password", "123456");
        RuntimeEnvironment.getApplication().onCreate();    // a later launch keeps the stored password
        assertEquals("123456", SPUtils.getInstance().getString("password"));

        AppRun run = new AppRun();
        assertEquals(2, ((ViewPager) run.main.findViewById(R.id.viewpager)).getAdapter().getCount());
        List<Fragment> pages = run.main.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(0) instanceof MainFragment && pages.get(0).isResumed());
        assertTrue(pages.get(1) instanceof SettingsFragment);

        BmsStandIn bms = BmsStandIn.putInRange(AppRun.NAME, AppRun.MAC);
        run.app.sendBroadcast(new Intent("com.handerstarBMS.BLE").putExtra("TYPE", "CONNECT").putExtra("macAddress", AppRun.MAC));
        AppRun.waitFor(bms::isNotifying);
    }
}
