/*
 * Size-bounded key-value store contract, letting WebViewStateRegistry swap its backing store
 * implementation.
 */
package com.tordenix.rum.android.sdk.e0;

import java.util.Map;

public interface Cache<K, V> {
    int maxSize();

    Map<K, V> snapshot();

    void clear();

    boolean containsKey(K key);

    V get(K key);

    V put(K key, V value);

    V remove(K key);

    int size();
}
