// Replacement for the thing SDK's device basic data: what the device manager keeps per device.
package com.aliyun.alink.linksdk.tmp.api;

public class DeviceBasicData {

    private String modelType;
    private String productKey;
    private String deviceName;
    private String desc;
    private String addr;
    private int port;
    private String deviceModelJson;
    private String iotId;
    private boolean local;
    private String devId;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDeviceModelJson() {
        return deviceModelJson;
    }

    public void setDeviceModelJson(String deviceModelJson) {
        this.deviceModelJson = deviceModelJson;
    }

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /** Given by the device manager when the data is added. */
    public String getDevId() {
        return devId;
    }

    void setDevId(String devId) {
        this.devId = devId;
    }
}
