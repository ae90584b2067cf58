/*
 * Sends app log entries to the cloud over the SDK's persistent MQTT connection. realTimeUpload
 * checks that the connection is CONNECTED and reads the product key and device name from its
 * connection info. It fills the topic templates with them, wraps the entry in a thing.log.post
 * request and publishes it. The shouldSubscribeAgain flag carries state between calls: the send
 * callbacks and the connection check set it, and the next send reads it to decide RPC mode.
 * fileUpload only validates the connection info, while upload publishes one thing.log.upload
 * request for the given pk and dn.
 */
package com.aliyun.alink.business.devicecenter.api.log;

import android.text.TextUtils;
import android.util.Log;

import com.aliyun.alink.linksdk.cmp.api.ConnectSDK;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.PersistentConnectInfo;
import com.aliyun.alink.linksdk.cmp.core.base.AConnectInfo;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.aliyun.alink.linksdk.tools.log.ILogUpload;
import com.aliyun.alink.linksdk.tools.log.LogHelper;
import com.aliyun.alink.linksdk.tools.log.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogUpload implements ILogUpload {

    private static final String TAG = "AWSS-LogUpload";

    //实时上行
    private String TOPIC_REAL_TIME_LOG_UPLOAD = "/sys/{productKey}/{deviceName}/thing/log/post";

    //实时上行返回
    private String TOPIC_REAL_TIME_LOG_UPLOAD_REPLY = "/sys/{productKey}/{deviceName}/thing/log/post_reply";

    //日志创建
    private String TOPIC_LOG_FILE_CREATE = "/sys/{productKey}/{deviceName}/thing/log/create";

    //日志创建返回
    private String TOPIC_LOG_FILE_CREATE_REPLY = "/sys/{productKey}/{deviceName}/thing/log/create_reply";

    //日志上传
    private String TOPIC_LOG_FILE_UPLOAD = "/sys/{productKey}/{deviceName}/thing/log/upload";

    //日志上传返回
    private String TOPIC_LOG_FILE_UPLOAD_REPLY = "/sys/{productKey}/{deviceName}/thing/log/upload_reply";

    /**
     * Connection info last read by realTimeUpload or fileUpload; each call overwrites it before
     * using its keys.
     */
    PersistentConnectInfo info = null;

    /**
     * Starts true so the first send uses RPC; it becomes false once a reply arrives and true again
     * after a failed send or a disconnected check.
     */
    boolean shouldSubscribeAgain = true;

    @Override
    public void realTimeUpload(int level, String module, String log) {
        // When not connected the entry is dropped, but the flag is raised so the first send after
        // reconnecting uses RPC again.
        if (ConnectSDK.getInstance().getConnectState(ConnectSDK.getInstance().getPersistentConnectId()) != ConnectState.CONNECTED) {
            shouldSubscribeAgain = true;
            return;
        }

        AConnectInfo connectionInfo = ConnectSDK.getInstance().getConnectInfo(ConnectSDK.getInstance().getPersistentConnectId());
        // Only a PersistentConnectInfo carries the product key and device name the topics need;
        // any other info, or empty keys, ends the call with an error log.
        if (connectionInfo != null && connectionInfo instanceof PersistentConnectInfo) {
            info = (PersistentConnectInfo) connectionInfo;
            if (TextUtils.isEmpty(info.productKey) || TextUtils.isEmpty(info.deviceName)) {
                Log.e(TAG, "realTimeUpload connectionInfo pk or dn empty.");
                return;
            }
        } else {
            Log.e(TAG, "realTimeUpload connectInfo error. connectionInfo=" + connectionInfo);
            return;
        }

        Map<String, Object> map = new HashMap<>();
        // Each call sends exactly one entry, stamped with the current time in milliseconds and the
        // value LogHelper.getLogLevel returns for level.
        map.put("timestamp", System.currentTimeMillis());
        map.put("logLevel", LogHelper.getLogLevel(level));
        map.put("module", module);
        map.put("logContent", log);

        // params takes a list, so the payload holds an array of entries even though only one is
        // added.
        List<Map<String, Object>> infoList = new ArrayList<>();
        infoList.add(map);

        Request request = new Request.Builder()
                .method("thing.log.post")
                .version("1.0")
                .params(infoList)
                .build();

        MqttPublishRequest mqttRequest = new MqttPublishRequest();
        mqttRequest.topic = TOPIC_REAL_TIME_LOG_UPLOAD.replace("{productKey}", info.productKey).replace("{deviceName}", info.deviceName);
        mqttRequest.replyTopic = TOPIC_REAL_TIME_LOG_UPLOAD_REPLY.replace("{productKey}", info.productKey).replace("{deviceName}", info.deviceName);
        // the reply topic is subscribed again (RPC mode) until a send succeeds
        mqttRequest.isRPC = shouldSubscribeAgain;
        mqttRequest.payloadObj = request.toString();
        // The send is asynchronous; the callbacks only update shouldSubscribeAgain, so their
        // effect shows on the next realTimeUpload call.
        ConnectSDK.getInstance().send(mqttRequest, new IConnectSendListener() {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
                shouldSubscribeAgain = false;
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
                shouldSubscribeAgain = true;
            }
        });

    }

    @Override
    public void fileUpload(String logFilePath, String location) {
        // Unlike realTimeUpload, the connection state is not checked here, only the connection
        // info.
        AConnectInfo connectionInfo = ConnectSDK.getInstance().getConnectInfo(ConnectSDK.getInstance().getPersistentConnectId());
        if (connectionInfo != null && connectionInfo instanceof PersistentConnectInfo) {
            info = (PersistentConnectInfo) connectionInfo;
            if (TextUtils.isEmpty(info.productKey) || TextUtils.isEmpty(info.deviceName)) {
                Log.e(TAG, "fileUpload connectionInfo pk or dn empty.");
                return;
            }
        } else {
            Log.e(TAG, "fileUpload connection not available or connectInfo error. connectionInfo=" + connectionInfo);
            return;
        }

        // Even with valid info nothing is uploaded; the method ends here.
        Log.e(TAG, "fileUpload unsupport.");
    }

    /**
     * Publishes one request whose params are the string uploadId (logInfo) and currentSliceNum
     * "1"; pk and dn fill the topic templates without emptiness checks.
     */
    final void upload(File logFile, String logInfo, final String pk, final String dn) {
        Map<String, String> map = new HashMap<>();
        map.put("uploadId", logInfo);
        map.put("currentSliceNum", "1");

        Request request = new Request.Builder()
                .version("1.0")
                .method("thing.log.upload")
                .params(map)
                .build();

        MqttPublishRequest mqttRequest = new MqttPublishRequest();
        mqttRequest.topic = TOPIC_LOG_FILE_UPLOAD.replace("{productKey}", pk).replace("{deviceName}", dn);
        mqttRequest.replyTopic = TOPIC_LOG_FILE_UPLOAD_REPLY.replace("{productKey}", pk).replace("{deviceName}", dn);
        // Unlike realTimeUpload, RPC is set on every call regardless of earlier replies, and both
        // callbacks do nothing.
        mqttRequest.isRPC = true;
        mqttRequest.payloadObj = request.toString();
        ConnectSDK.getInstance().send(mqttRequest, new IConnectSendListener() {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
            }
        });


    }
}
