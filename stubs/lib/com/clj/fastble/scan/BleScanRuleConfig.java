// A small stand-in replacement for the fastble library, written from this app's calls.
package com.clj.fastble.scan;

/**
 * How long a scan runs and the autoConnect flag passed to connectGatt.
 */
public class BleScanRuleConfig {

    private boolean autoConnect = false;
    private long scanTimeOut = 10000L;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
