package com.heytap.nearx.cloudconfig.adapter

import android.content.Context

/** Services created as the shared ApiEnvironment instead of a proxy. */
interface CloudService

/** Gives the config code and version of a service interface. */
interface ConfigParser {
    fun getServiceConfig(service: Class<*>): Pair<String, Int>

    companion object {
        private val default = object : ConfigParser {
            // Example: interface FooService gives ("FooService", 1).
            override fun getServiceConfig(service: Class<*>): Pair<String, Int> = Pair(service.simpleName, 1)
        }

        /** Uses the interface's simple name as the config code, version 1. */
        fun defaultParser(): ConfigParser = default
    }
}

interface ConfigPathProvider {
    fun getFilePath(configId: String, version: Int, type: Int, endfix: String = ""): String

    companion object {
        fun getFilePath(p: ConfigPathProvider, configId: String, version: Int, type: Int, endfix: String = ""): String =
            p.getFilePath(configId, version, type, endfix)
    }
}

/** What the update task takes from the controller. */
interface ConfigResourceProvider {
    fun checkUpdateUrl(): String

    /**
     * CloudConfig returns 0 here.
     */
    fun ctrlType(): Int
}

interface ConfigSource {
    fun process(): Any
}

/** Maps query keys from field names to columns. */
interface Convertible {
    fun convert(value: Any?): Any
}

/** A bundled config: the bytes of its signed file. */
interface LocalConfig {
    /**
     * The whole signed file; CloudConfig.start takes a list of these.
     */
    fun data(): ByteArray
}

interface ResultListener<T> {
    fun onConfigResult(result: T)

    fun onLoadFailure(t: Throwable)
}

interface CustomEventAdapter {
    /**
     * code is the product id as an Int, or 0 when the id is not numeric.
     */
    fun recordEvent(context: Context, code: Int, categoryId: String, eventId: String, map: MutableMap<String, String>)
}

interface ErrorLogAdapter {
    fun logError(msg: String, throwable: Throwable)
}
