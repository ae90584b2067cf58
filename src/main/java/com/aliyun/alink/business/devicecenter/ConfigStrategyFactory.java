/*
 * Maps a provisioning type to its strategy object. Built-in types return their shared singletons,
 * while the plugin type asks the plugin manager for a strategy built with the held context.
 */
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.config.model.DCType;

public class ConfigStrategyFactory {
    /**
     * A null dcType throws NullPointerException at the switch.
     */
    public DeviceStrategy getStrategy(DCType dcType) {
        DeviceStrategy deviceStrategy = null;
        switch (dcType) {
            case AlibabaBroadcast:
                deviceStrategy = BroadcastStrategy.getInstance();
                break;
            case AlibabaP2P:
                deviceStrategy = P2pStrategy.getInstance();
                break;
            case AlibabaRouterAp:
                deviceStrategy = RouterApStrategy.getInstance();
                break;
            case AlibabaZero:
                deviceStrategy = ZeroStrategy.getInstance();
                break;
            case AlibabaPhoneAp:
                deviceStrategy = PhoneApConfig.getInstance();
                break;
            case AlibabaPlugin:
                // If no plugin is registered under the type's name, the result stays null, as it
                // does for any type without a case.
                if (PluginManager.getInstance().hasPlugin(dcType.getName())) {
                    deviceStrategy = PluginManager.getInstance().createStrategy(ContextHolder.getInstance().getContext(), dcType.getName());
                }
                break;
        }
        return deviceStrategy;
    }
}
