// Replacement for the IoT connection SDK's publish request: topic, payload, and where the reply comes.
package com.aliyun.alink.linksdk.cmp.connect.channel;

import com.aliyun.alink.linksdk.cmp.core.base.ARequest;

public class MqttPublishRequest extends ARequest {

    public String topic;
    public String replyTopic;
    /** Subscribe to replyTopic before publishing and wait for the reply there. */
    public boolean isRPC;
    public Object payloadObj;
}
