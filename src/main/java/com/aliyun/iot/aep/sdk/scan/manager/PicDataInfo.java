package com.aliyun.iot.aep.sdk.scan.manager;

/**
 * An image file as MUtils reads it: the file's bytes, its size and its ARGB pixels.
 */
public class PicDataInfo {
    public byte[] data;
    public int width;
    public int height;
    public int[] pixData;
}
