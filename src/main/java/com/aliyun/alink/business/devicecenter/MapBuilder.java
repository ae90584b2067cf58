/*
 * A fluent builder over a map whose kind is fixed when the builder is made; each put method
 * returns the builder so calls chain, and getMap hands back the live map, not a copy.
 */
package com.aliyun.alink.business.devicecenter;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapBuilder<K, V> {
    private Map<K, V> map = null;

    public MapBuilder() {
        this.map = new ConcurrentHashMap();
    }

    /**
     * 2 gives a HashMap, 1 a TreeMap ordered by key, and any other value a ConcurrentHashMap,
     * which rejects null keys and values.
     */
    public MapBuilder(int mapType) {
        if (mapType == 2) {
            this.map = new HashMap();
        } else if (mapType == 1) {
            this.map = new TreeMap();
        } else {
            this.map = new ConcurrentHashMap();
        }
    }

    public MapBuilder<K, V> put(K key, V value) {
        this.map.put(key, value);
        return this;
    }

    public MapBuilder<K, V> putIfNotNull(K key, V value) {
        if (value != null) {
            this.map.put(key, value);
        }
        return this;
    }

    public MapBuilder<K, V> putAll(Map<K, V> m) {
        if (m != null) {
            this.map.putAll(m);
        }

        return this;
    }

    public Map<K, V> getMap() {
        return this.map;
    }
}
