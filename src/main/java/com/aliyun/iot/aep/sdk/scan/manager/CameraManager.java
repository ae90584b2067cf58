package com.aliyun.iot.aep.sdk.scan.manager;

import android.graphics.Rect;

/**
 * The camera side of the scan manager: where the viewfinder lies in a preview frame, in the
 * coordinates of the frame turned 90° clockwise (as DecodeCoreProcessor turns it).
 */
public class CameraManager {

    private final Rect framingRectInPreview;

    public CameraManager(Rect framingRectInPreview) {
        this.framingRectInPreview = framingRectInPreview;
    }

    public Rect getFramingRectInPreview() {
        return framingRectInPreview;
    }
}
