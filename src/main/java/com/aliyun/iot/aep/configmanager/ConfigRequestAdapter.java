/*
 * Forwards doRequest unchanged to the wrapped SimpleConfigManager.IConfigRequest; a null request
 * fails only when doRequest runs.
 */
package com.aliyun.iot.aep.configmanager;

class ConfigRequestAdapter {
    private final SimpleConfigManager.IConfigRequest request;

    ConfigRequestAdapter(SimpleConfigManager.IConfigRequest request) {
        this.request = request;
    }

    String doRequest() {
        return request.doRequest();
    }
}
