/*
 * Turns the cloud's enrollee-list reply for a CloudDiscoverTask into cached models and DeviceInfo
 * objects. Failures and unusable replies are only logged, so the task is told nothing in those
 * cases.
 */
package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.discover.CloudEnrolleeDeviceModel;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrollee list the cloud answered (data.data, one page): kept in EnrolleeDeviceCache and
 * handed on as DeviceInfo (the enrollee's keys, the reg device's keys).
 */
class CloudDiscoverCallback implements IoTCallback {
    private static final String TAG = "AWSS-CloudDiscoverChain";

    final CloudDiscoverTask task;

    CloudDiscoverCallback(CloudDiscoverTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(IoTRequest request, Exception e) {
        ALog.w(TAG, "enrollee list failed e=" + e);
    }

    @Override
    public void onResponse(IoTRequest request, IoTResponse response) {
        // A null response, a code other than 200 or null data all stop here, before the cache or
        // the task is touched.
        if (response == null || response.getCode() != 200 || response.getData() == null) {
            ALog.w(TAG, "enrollee list failed response=" + response);
            return;
        }
        JSONObject data = JSON.parseObject(String.valueOf(response.getData()));
        JSONArray page = data == null ? null : data.getJSONArray("data");
        // A reply without a data array becomes an empty list, so the cache update and
        // notifyDevices still run, with zero devices.
        List<CloudEnrolleeDeviceModel> models = page == null ? new ArrayList<CloudEnrolleeDeviceModel>()
                : page.toJavaList(CloudEnrolleeDeviceModel.class);
        EnrolleeDeviceCache.getInstance().updateCache(models);

        List<DeviceInfo> devices = new ArrayList<>();
        // One DeviceInfo per model, in page order. A page of two enrollees yields two entries,
        // each with the enrollee keys as productKey and deviceName and the reg keys kept apart.
        for (CloudEnrolleeDeviceModel model : models) {
            DeviceInfo info = new DeviceInfo();
            info.productKey = model.enrolleeProductKey;
            info.deviceName = model.enrolleeDeviceName;
            info.regProductKey = model.regProductKey;
            info.regDeviceName = model.regDeviceName;
            devices.add(info);
        }
        task.notifyDevices(devices);
    }
}
