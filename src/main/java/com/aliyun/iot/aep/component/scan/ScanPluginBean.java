package com.aliyun.iot.aep.component.scan;

/**
 * One entry of the plugin list given to ScanManager: a plugin name and its order (lower first).
 */
public class ScanPluginBean implements Comparable<ScanPluginBean> {
    public String name;
    public int order;

    public ScanPluginBean(String name, int order) {
        this.name = name;
        this.order = order;
    }

    @Override
    public int compareTo(ScanPluginBean other) {
        return Integer.compare(order, other.order);
    }
}
