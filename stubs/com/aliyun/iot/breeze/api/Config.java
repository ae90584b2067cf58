// Replacement for the Breeze SDK's settings (logging).
package com.aliyun.iot.breeze.api;

public class Config {

    final boolean log;
    final int logLevel;

    private Config(Builder builder) {
        log = builder.log;
        logLevel = builder.logLevel;
    }

    public static class Builder {
        private boolean log;
        private int logLevel;

        public Builder() {
        }

        public Builder log(boolean log) {
            this.log = log;
            return this;
        }

        public Builder logLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
