// Plain stand-in for the SmartShow toast library, which is not served: written from this app's one
// call, App.onCreate's SmartShow.init. The app shows its toasts with android.widget.Toast.
package com.coder.zzq.smartshow.core;

import android.app.Application;

public final class SmartShow {

    private static Application application;

    private SmartShow() {
    }

    public static void init(Application app) {
        application = app;
    }
}
