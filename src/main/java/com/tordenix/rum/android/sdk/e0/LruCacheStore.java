/*
 * Implements Cache by passing each call to an Android LruCache. The capacity counts entries,
 * because sizeOf is not overridden. Once the cache is full, put evicts the least recently used
 * entry.
 */
package com.tordenix.rum.android.sdk.e0;

import android.util.LruCache;

import java.util.Map;

public class LruCacheStore<K,V> implements Cache<K, V>{
    public final int maxSize;

    public final LruCache<K,V> lruCache;

    public LruCacheStore(int maxSize) {
        this.maxSize = maxSize;
        this.lruCache = new LruCache<>(maxSize);
    }

    @Override
    public int maxSize() {
        return maxSize;
    }

    @Override
    public Map<K, V> snapshot() {
        return lruCache.snapshot();
    }

    @Override
    public void clear() {
        // evictAll removes every entry, leaving the maximum size unchanged.
        lruCache.evictAll();
    }

    @Override
    public boolean containsKey(K key) {
        // Uses get, so checking a key also marks its entry as recently used; LruCache holds no
        // null values, so a non-null result means the key is present.
        return lruCache.get(key) != null;
    }

    @Override
    public V get(K key) {
        return lruCache.get(key);
    }

    @Override
    public V put(K key, V value) {
        return lruCache.put(key, value);
    }

    @Override
    public V remove(K key) {
        return lruCache.remove(key);
    }

    @Override
    public int size() {
        return lruCache.size();
    }
}
