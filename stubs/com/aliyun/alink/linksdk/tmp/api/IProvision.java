// Replacement for the thing SDK's provision channel handle (callers only print it).
package com.aliyun.alink.linksdk.tmp.api;

public interface IProvision {
}
