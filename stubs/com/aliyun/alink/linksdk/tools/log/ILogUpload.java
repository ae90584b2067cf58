// Replacement for the IoT tools' log upload hook.
package com.aliyun.alink.linksdk.tools.log;

public interface ILogUpload {

    void realTimeUpload(int level, String module, String log);

    void fileUpload(String logFilePath, String location);
}
