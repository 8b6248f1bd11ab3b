package com.heytap.httpdns.env

import java.util.concurrent.ConcurrentHashMap

class CacheHolder<T> {
    val memoryCache = MemoryCache<T>()
}

class MemoryCache<T> {
    /**
     * Callers on any thread can use get, put and remove without locking; put replaces the whole
     * list for the key.
     */
    private val map = ConcurrentHashMap<String, List<T>>()

    /** The cached list, or an empty one when the key is missing. */
    fun get(key: String): List<T> = map[key] ?: emptyList()

    fun put(key: String, value: List<T>) {
        map[key] = value
    }

    fun remove(key: String) {
        map.remove(key)
    }
}
