/*
 * Maps a WebView's identity key to its WebViewHolder for the whole process, capped at 20 entries
 * by the default LRU store. Every read and write of the cache field and its contents happens under
 * the static lock, so calls from different threads do not interleave. Methods taking a WebView get
 * the key from WebViewIdentity.getKey and return null or false when the view or its key is null.
 * Methods taking a key do the same for a null key.
 */
package com.tordenix.rum.android.sdk.e0;

import android.webkit.WebView;

import com.tordenix.rum.android.sdk.util.WebViewIdentity;

import java.util.Map;

/**
 * WebViewState Cache
 */

public final class WebViewStateRegistry {
    /**
     * With the default store, putting a 21st distinct key evicts the holder that was used longest
     * ago.
     */
    public static final int capacity = 20;
    // WebView key -> holder

    public static Cache<String, WebViewHolder> cache = new LruCacheStore<>(capacity);

    public static final Object lock = new Object();

    // 获取webview state
    public static WebViewHolder getState(WebView webView) {
        if(webView == null) return null;
        String key = WebViewIdentity.getKey(webView);
        if(key == null) {
            return null;
        }
        synchronized (lock) {
            return cache.get(key);
        }
    }

    public static WebViewHolder getStateByKey(String key) {
        if(key == null) {
            return null;
        }
        synchronized (lock) {
            return cache.get(key);
        }
    }

    public static WebViewHolder removeState(WebView webView) {
        if(webView == null) return null;
        String key = WebViewIdentity.getKey(webView);
        if(key == null) {
            return null;
        }
        synchronized (lock) {
            return cache.remove(key);
        }
    }

    public static WebViewHolder removeStateByKey(String key) {
        if(key == null) {
            return null;
        }
        synchronized (lock) {
            return cache.remove(key);
        }
    }

    /**
     * Reports the current store's bound, which can differ from capacity after setCache.
     */
    public static int getCapacity() {
        synchronized (lock) {
            return cache.maxSize();
        }
    }

    public static int stateCount() {
        synchronized (lock) {
            return cache.size();
        }
    }

    public static void clearStates() {
        synchronized (lock) {
            cache.clear();
        }
    }

    /**
     * Unlike clearStates, this discards the old store object and creates a new one at the default
     * capacity.
     */
    public static void resetCache() {
        synchronized (lock) {
            cache = new LruCacheStore<>(capacity);
        }
    }

    public static void setCache(Cache<String, WebViewHolder> cache) {

        synchronized (lock) {

            WebViewStateRegistry.cache = cache;
        }
    }

    public static Cache<String, WebViewHolder> getCache() {
        synchronized (lock) {

            return cache;
        }
    }

    public static WebViewHolder getOrCreateState(WebView webView) {
        if(webView == null) {
            return null;
        }
        String key = WebViewIdentity.getKey(webView);
        if(key == null) {
            return null;
        }
        // The lookup and the insert happen within one lock hold, so two threads asking for the
        // same WebView get the same holder.
        synchronized (lock) {
            WebViewHolder state = cache.get(key);
            if(state == null) {
                state = new WebViewHolder(webView, key);
                cache.put(key, state);
            }
            return state;
        }
    }

    public static boolean containsState(WebView webView) {
        if(webView == null) return false;
        String key = WebViewIdentity.getKey(webView);
        if(key == null) {
            return false;
        }
        synchronized (lock) {
            return cache.containsKey(key);
        }
    }

    public static void putStateByKey(String key, WebViewHolder holder) {
            // Null inputs are ignored without error; a holder already stored under the key is
            // replaced.
            if(key == null || holder == null) {
                return;
            }
            synchronized (lock) {
                cache.put(key, holder);
            }
    }

    /**
     * With LruCacheStore this returns a copy, ordered from least to most recently used.
     */
    public static java.util.Map<String, WebViewHolder> snapshotStates() {
        synchronized (lock) {
            return cache.snapshot();
        }
    }
}
