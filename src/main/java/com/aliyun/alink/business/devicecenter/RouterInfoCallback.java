/*
 * Receives the router info fetched for a RouterApStartTask. If the owner is still the strategy's
 * current start task, and the fetch succeeded with a non-null, valid DeviceInfo, provisioning
 * continues with the router as registrar. Otherwise the caller gets a PARAMS_ERROR with subcode
 * 60201, and the state is set to FINISHED.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.config.ProvisionState;
import com.aliyun.alink.linksdk.tools.ALog;

class RouterInfoCallback implements IResultCallback<DeviceInfo> {
    final RouterApStartTask owner;

    RouterInfoCallback(RouterApStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean success, DeviceInfo routerInfo) {
        ALog.w("AWSS-AlinkRouterAPConfigStrategy", "startConfig getRouterInfo success=" + success + ", data=" + routerInfo);
        // The result is logged before this check, so stale results still show up in the log but
        // change nothing.
        if (owner.strategy.startTask != owner) {
            return;
        }
        if (success //
            && routerInfo != null //
            && routerInfo.isValid()) {
            RouterApStartTask.continueWithRouterInfo(owner, routerInfo);
        } else {
            // Any of the three conditions failing leads here. For example, success=true with an
            // invalid DeviceInfo is reported the same way as a failed fetch.
            ContextHolder.getInstance().notifyResult(new ProvisionResult().setCallback(owner.callback)
                .setSuccess(false)
                .setError(DCErrorCode.PARAMS_ERROR()
                    .setMsg("regPk&regDn=empty")
                    .setSubcode(60201)
                    .setExtra(owner.strategy.getProvisionExtra())));
            owner.strategy.setProvisionState(ProvisionState.FINISHED);
        }
    }
}
