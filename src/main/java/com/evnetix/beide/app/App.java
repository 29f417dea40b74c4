/*
 * Application class that keeps a static reference to itself and, at start, sets up the toast
 * library, the BLE manager and its scan rule, and seeds a default stored password.
 */
package com.evnetix.beide.app;

import android.app.Application;

import com.blankj.utilcode.util.SPUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.coder.zzq.smartshow.core.SmartShow;

public class App extends Application {

    public static int SIGN = 1;
    private static App baseApplication;


    /**
     * The framework creates the Application before other components, so getInstance returns this
     * object from then on.
     */
    public App() {
        baseApplication = this;
    }

    public static App getInstance() {
        return baseApplication;
    }
    public static String BLE = "";



    @Override
    public void onCreate() {
        super.onCreate();
        SmartShow.init(this);
        BleManager.getInstance().init(this);
        // Reconnects once after 5000 ms, splits writes into 20-byte packets and allows 10000 ms
        // for connecting and for each operation.
        BleManager.getInstance().
                enableLog(true)
                .setReConnectCount(1, 5000L)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000L)
                .setOperateTimeout(10000);
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(true)      // 连接时的autoConnect参数
                .setScanTimeOut(20*1000L)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        // SPUtils returns an empty string for a missing key, so the default is written only when
        // no password is stored or it was cleared.
        if(SPUtils.getInstance().getString("password").isEmpty()){
            SPUtils.getInstance().put("password","BD0000");
        }
    }



}
