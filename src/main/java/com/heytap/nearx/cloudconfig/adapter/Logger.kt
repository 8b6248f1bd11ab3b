/*
 * Defines a logger that records a config's id, version and path and queries stored entities. It
 * also holds a default factory that picks the implementation from the trace's config type.
 */
package com.heytap.nearx.cloudconfig.adapter

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.converter.ConfigFileProvider
import com.heytap.nearx.cloudconfig.converter.EntityDbProvider
import com.heytap.nearx.cloudconfig.converter.SecondaryTrace

/**
 * Config Logger.
 *
 */
interface Logger<T> {

    fun log(configId: String, version: Int, path: String)

    fun queryEntities(queryParams: QueryParams): List<T>

    interface Factory<T> {
        fun create(context: Context, configTrace: ConfigTrace): Logger<T>
    }

    companion object {
        private val defaultFactory: Factory<Any> = object : Factory<Any>{
            override fun create(context: Context, configTrace: ConfigTrace): Logger<Any> {
                // Config type 1 maps to the database provider, 2 to the secondary trace and 3 to
                // the file provider.
                return when (configTrace.configType) {
                    1 -> {
                        EntityDbProvider(context, configTrace) as Logger<Any>
                    }
                    2 -> {
                        SecondaryTrace(configTrace) as Logger<Any>
                    }
                    3 -> {
                        ConfigFileProvider(configTrace) as Logger<Any>
                    }
                    else -> {
                        EntityDbProvider(context, configTrace) as Logger<Any>
                    }
                }
            }
        }

        /**
         * Returns the single factory instance held by the companion, not a new one per call.
         */
        fun getDefaultFactory(): Factory<Any> = defaultFactory
    }
}
