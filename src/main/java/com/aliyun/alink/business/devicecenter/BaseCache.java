package com.aliyun.alink.business.devicecenter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list kept for the process. add skips an entry already held (by equals).
 */
public class BaseCache<T> {
    protected final List<T> cacheList = new ArrayList<>();

    public synchronized void add(T item) {
        if (item != null && !cacheList.contains(item)) {
            cacheList.add(item);
        }
    }

    public synchronized void clear() {
        cacheList.clear();
    }

    public synchronized int size() {
        return cacheList.size();
    }

    public synchronized T get(int index) {
        return cacheList.get(index);
    }
}
