// The mobile channel area's @ actions: the device app's part for LogUpload (opening the device's
// persistent connection, logging a line) and a look at what the far end recorded.
package cn.talnenor.example;

import com.aliyun.alink.business.devicecenter.api.log.LogUpload;
import com.aliyun.alink.linksdk.cmp.api.ConnectSDK;
import com.aliyun.alink.linksdk.cmp.connect.channel.PersistentConnectInfo;

import standin.ChannelWorld;

/** Actions of the mobile channel area (see Runner.ACTIONS). */
public class ChannelActions {

    /** One LogUpload for the run, as the log system keeps one uploader. */
    private static final LogUpload LOG_UPLOAD = new LogUpload();

    /** {@code @deviceConnect productKey deviceName}: opens the device's persistent connection; prints its state. */
    static void deviceConnect(int line, String args) {
        String[] parts = args.trim().split("\\s+");
        PersistentConnectInfo info = new PersistentConnectInfo();
        info.productKey = parts[0];
        info.deviceName = parts.length > 1 ? parts[1] : "";
        ConnectSDK sdk = ConnectSDK.getInstance();
        Runner.print(line, "=", sdk.getConnectState(sdk.registerPersistentConnect(info)));
    }

    /** {@code @logUpload level module text}: LogUpload.realTimeUpload(level, module, text). */
    static void logUpload(int line, String args) {
        String[] parts = args.trim().split("\\s+", 3);
        LOG_UPLOAD.realTimeUpload(Integer.parseInt(parts[0]), parts[1], parts.length > 2 ? parts[2] : "");
    }

    /** {@code @fileUpload path location}: LogUpload.fileUpload(path, location). */
    static void fileUpload(int line, String args) {
        String[] parts = args.trim().split("\\s+", 2);
        LOG_UPLOAD.fileUpload(parts[0], parts.length > 1 ? parts[1] : "");
    }

    /** {@code @deviceLogs}: prints the log entries the far end recorded from devices. */
    static void deviceLogs(int line, String args) {
        Runner.print(line, "=", ChannelWorld.deviceLogs());
    }
}
