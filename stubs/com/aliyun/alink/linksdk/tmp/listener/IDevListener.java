// Replacement for the thing SDK's result listener of device manager calls.
package com.aliyun.alink.linksdk.tmp.listener;

import com.aliyun.alink.linksdk.tmp.api.OutputParams;
import com.aliyun.alink.linksdk.tmp.utils.ErrorInfo;

public interface IDevListener {

    void onSuccess(Object tag, OutputParams outputParams);

    void onFail(Object tag, ErrorInfo errorInfo);
}
