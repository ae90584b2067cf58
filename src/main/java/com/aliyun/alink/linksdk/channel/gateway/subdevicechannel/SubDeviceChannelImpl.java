package com.aliyun.alink.linksdk.channel.gateway.subdevicechannel;

/**
 * The gateway's sub-device channel. The sub-device reply listeners keep a reference to the channel
 * they were made for.
 */
public class SubDeviceChannelImpl {
}
