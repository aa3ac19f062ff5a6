/*
 * String-keyed value store offering lookup, insert, removal, a whole-map view and closing.
 */
package com.cloud.dc.persistence;

import java.util.Map;

public interface Store<V> {

    V get(String name);

    V put(String name, V v);

    V remove(String name);

    Map<String, V> map();

    void close();
}
