/*
 * Handles CoAP messages that come back from the router subscription. Each payload is parsed at
 * most twice: first as an event notification carrying a RouterAwssEventWrapper, and only if that
 * throws, as a subscribe result whose data is a string. Both paths only log and record trace
 * events. Nothing here changes the provisioning state or reports a result to a callback.
 */
package com.aliyun.alink.business.devicecenter;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.channel.coap.response.CoapResponsePayload;
import com.aliyun.alink.business.devicecenter.config.model.RouterAwssEventWrapper;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPContext;
import com.aliyun.alink.linksdk.alcs.coap.AlcsCoAPResponse;
import com.aliyun.alink.linksdk.alcs.coap.IAlcsCoAPReqHandler;
import com.aliyun.alink.linksdk.tools.ALog;

// 监听路由器订阅返回
    class RouterSubscribeHandler implements IAlcsCoAPReqHandler {
        final RouterApStrategy strategy;

        RouterSubscribeHandler(RouterApStrategy strategy) {
            this.strategy = strategy;
        }

        @Override
        public void onReqComplete(AlcsCoAPContext alcsCoAPContext, int code, AlcsCoAPResponse alcsCoAPResponse) {
            ALog.d("AWSS-AlinkRouterAPConfigStrategy", "subcribeRouterEvent onReqComplete");
            // A null response has no payload to parse, so it is ignored.
            if (alcsCoAPResponse == null) {
                return;
            }
            ALog.llog((byte) 1, "AWSS-AlinkRouterAPConfigStrategy",
                "subcribeRouterEvent onReqComplete data=" + alcsCoAPResponse.getPayloadString());

            // 先按事件通知解析，失败后再按订阅结果解析
            try {
                // fastjson's parseObject(String, Type) needs the full generic type, here taken
                // from EventPayloadType, so that data is read as a RouterAwssEventWrapper.
                CoapResponsePayload<RouterAwssEventWrapper> coapResponsePayload =
                    JSONObject.parseObject(alcsCoAPResponse.getPayloadString(), new EventPayloadType(this).getType());
                if (coapResponsePayload != null //
                    && coapResponsePayload.data != null) {
                    ALog.d("AWSS-AlinkRouterAPConfigStrategy", "subcribeRouterEvent onReqComplete eventType="
                        + coapResponsePayload.data.eventType);
                    TraceHelper.trackEvent("ALP_routerSubscribeNotify", new MapBuilder(2)
                        .put("eventType", coapResponsePayload.data.eventType)
                        .getMap());
                }
                // Returns whenever this parse does not throw, even if data is null. So the
                // subscribe-result parse runs only after an exception.
                return;
            } catch (Exception e) {
                ALog.w("AWSS-AlinkRouterAPConfigStrategy", "subcribeRouterEvent onReqComplete1 exception = " + e);
            }

            try {
                // Same payload, parsed again with a type whose data is a plain string.
                CoapResponsePayload<String> coapResponsePayload =
                    JSONObject.parseObject(alcsCoAPResponse.getPayloadString(), new ResultPayloadType(this).getType());
                // The comparison ignores case, so "SUCCESS" also counts. A null data value fails
                // it and goes to the else branch.
                if (coapResponsePayload != null
                    && "success".equalsIgnoreCase(coapResponsePayload.data)) {
                    ALog.d("AWSS-AlinkRouterAPConfigStrategy", "subcribeRouterEvent onReqComplete subscribeResult="
                        + coapResponsePayload.data);
                    TraceHelper.trackEvent("ALP_routerSubscribeResult", new MapBuilder(2)
                        .put("code", "0")
                        .put("msg", "success")
                        .getMap());
                } else {
                    // A payload that parses to null records no trace event; it is only covered by
                    // the earlier log line.
                    if (coapResponsePayload != null) {
                        ALog.d("AWSS-AlinkRouterAPConfigStrategy", "subcribeRouterEvent onReqComplete subscribeResult="
                            + coapResponsePayload.data);
                        TraceHelper.trackEvent("ALP_routerSubscribeResult", new MapBuilder(2)
                            .put("code", "-1")
                            .put("msg", "fail subscribeMsg=" + coapResponsePayload.data)
                            .getMap());
                    }
                }

                return;
            } catch (Exception e) {
                // If both parses throw, the message yields just two warnings and is otherwise
                // dropped.
                ALog.w("AWSS-AlinkRouterAPConfigStrategy", "subcribeRouterEvent onReqComplete2 exception = " + e);
            }

        }
    }
