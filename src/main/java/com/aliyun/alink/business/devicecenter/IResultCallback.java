/*
 * Adds nothing to ResultCallback: the same success-and-data callback under another name.
 */
package com.aliyun.alink.business.devicecenter;

public interface IResultCallback<T> extends ResultCallback<T> {
}
