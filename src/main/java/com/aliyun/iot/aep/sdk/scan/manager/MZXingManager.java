package com.aliyun.iot.aep.sdk.scan.manager;

import android.os.Handler;

/**
 * Ties a scan together: the handler that receives DecodeHandler's results (205/203 for camera
 * frames, 206/204 for pixel arrays) and the camera manager that gives the framing rectangle.
 */
public class MZXingManager {

    private final Handler handler;
    private final CameraManager cameraManager;

    public MZXingManager(Handler handler, CameraManager cameraManager) {
        this.handler = handler;
        this.cameraManager = cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }
}
