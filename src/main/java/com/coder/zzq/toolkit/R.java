package com.coder.zzq.toolkit;

/**
 * 库模块中使用到的资源id
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131558567;

        private string() {
        }
    }
}
