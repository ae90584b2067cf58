/*
 * Handles the cloud's reply to the enrollee/connect request. Both handlers first drop the reply if
 * the strategy's startTask is no longer the owning task, so a request from an earlier start cannot
 * report into the current one. A response with code 200 moves the state to STARTED and reports
 * nothing. A network failure or any other response reports a non-retryable SERVER_FAIL to the
 * owner's callback, sets FINISHED and records a trace event.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;

class RouterEnrolleeCallback implements IoTCallback {
        final RouterApStartTask owner;

        RouterEnrolleeCallback(RouterApStartTask owner) {
            this.owner = owner;
        }

        @Override
        public void onFailure(IoTRequest ioTRequest, Exception e) {
            // Reference comparison: a new start that replaced startTask makes this reply stale,
            // even if the new task has the same config.
            if (owner.strategy.startTask != owner) {
                return;
            }
            // The message "RapiClientFail" marks a failure of the client call itself.
            // "RonResponseFail" below marks a reply that came back with a bad code.
            ContextHolder.getInstance().notifyResult(new ProvisionResult().setRetryable(false)
                .setCallback(owner.callback)
                .setSuccess(false)
                .setError(DCErrorCode.SERVER_FAIL()
                    .setMsg("RapiClientFail")
                    .setExtra(owner.strategy.getProvisionExtra())));

            owner.strategy.setProvisionState(ProvisionState.FINISHED);
            TraceHelper.trackEvent("ALP_routerRequestEnrolleeResult", new MapBuilder(2)
                .put("code", "-1")
                .put("subCode", "-1")
                .put("msg", "apiClient onFail")
                .getMap());
        }

        @Override
        public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
            if (owner.strategy.startTask != owner) {
                return;
            }
            // success
            if (ioTResponse != null && ioTResponse.getCode() == 200) {
                ALog.i("AWSS-AlinkRouterAPConfigStrategy", "RAP requestEnrollee success");
                // No result goes to the callback here. The state only moves from PREPARED, set
                // before the request, to STARTED.
                owner.strategy.setProvisionState(ProvisionState.STARTED);
                TraceHelper.trackEvent("ALP_routerRequestEnrolleeResult", new MapBuilder(2)
                    .put("code", "0")
                    .put("msg", "success")
                    .getMap());
                return;
            }

            // fail
            ALog.w("AWSS-AlinkRouterAPConfigStrategy", "routerRequestEnrolleeFail request="
                + TransitoryClient.getInstance().describeRequest(ioTRequest)
                + ",response=" + TransitoryClient.getInstance().describeResponse(ioTResponse));
            ContextHolder.getInstance().notifyResult(new ProvisionResult().setRetryable(false)
                .setCallback(owner.callback)
                .setSuccess(false)
                .setError(DCErrorCode.SERVER_FAIL()
                    .setMsg("RonResponseFail")
                    .setExtra(owner.strategy.getProvisionExtra())));
            owner.strategy.setProvisionState(ProvisionState.FINISHED);
            TraceHelper.trackEvent("ALP_routerRequestEnrolleeResult", new MapBuilder(2)
                .put("code", "-1")
                .put("subCode", ioTResponse == null ? "0" : String.valueOf(ioTResponse.getCode()))
                .put("msg", "routerRequestEnrolleeFail")
                .getMap());
        }
    }
