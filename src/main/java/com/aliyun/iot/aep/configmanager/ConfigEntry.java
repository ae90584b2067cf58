package com.aliyun.iot.aep.configmanager;

/**
 * One registered config: its key, mode bits, last value and how to fetch it.
 */
class ConfigEntry {
    String key;
    int mode;
    String value;
    ConfigRequestAdapter requestAdapter;
    ListenerAdapter listenerAdapter;
}
