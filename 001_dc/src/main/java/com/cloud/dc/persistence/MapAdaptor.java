/*
 * Adapts a caller-supplied Map to the Store interface. Reads and writes go straight to that map,
 * so its creator sees every change.
 */
package com.cloud.dc.persistence;

import java.util.HashMap;
import java.util.Map;

public class MapAdaptor<V> implements Store<V> {
    private Map<String, V> map;

    public MapAdaptor(final Map<String, V> map) {
        this.map = map;
    }

    @Override
    public V get(final String name) {
        return map.get(name);
    }

    @Override
    public V put(final String name, final V v) {
        return map.put(name, v);
    }

    @Override
    public V remove(final String name) {
        return map.remove(name);
    }

    @Override
    public Map<String, V> map() {
        // Builds a new HashMap, so changes to the returned map leave the store unchanged.
        return new HashMap<String, V>(map);
    }

    @Override
    public void close() {
    }
}
