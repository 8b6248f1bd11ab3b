/*
 * Serves the query a service method runs on one config code. execute gets a row provider for the
 * config's trace from Logger's default factory. It picks a converter from CoreEntity to the
 * element type at types[2] and rewrites the condition keys once. It then either shapes one query's
 * rows through the executor, or returns an Observable that queries on subscribe and again on every
 * trace the result handler dispatches for the config. A query on a config that is not loaded yet
 * asks for a background load and still reads whatever the provider holds.
 */
package com.heytap.nearx.cloudconfig.converter

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.Converter
import com.heytap.nearx.cloudconfig.adapter.Convertible
import com.heytap.nearx.cloudconfig.adapter.Logger
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.subscribe.Disposable
import com.heytap.nearx.cloudconfig.subscribe.Observable
import com.heytap.nearx.cloudconfig.subscribe.OnSubscribe
import com.heytap.nearx.cloudconfig.subscribe.Scheduler
import java.io.File

/**
 * Runs a query on one config through its provider, converting rows to the element type; an
 * observable query runs again each time the config is loaded.
 */
internal class QueryProvider private constructor(
    private val cloudConfig: CloudConfig,
    private val configCode: String,
    private val isObservable: Boolean
) {
    /**
     * This is the data source's handler, so the traces and observables used here are the ones its
     * update path writes.
     */
    private val handler = cloudConfig.dataSource.resultHandler

    fun execute(qs: QueryParams, executor: QueryExecutor): Any? {
        val provider = Logger.getDefaultFactory().create(cloudConfig.context, handler.trace(configCode))
        // When there is no element type at index 2, or no converter matches, rows pass through
        // unconverted.
        val converter = qs.types.getOrNull(2)?.let {
            cloudConfig.findConverter<CoreEntity, Any?>(CoreEntity::class.java, it)
        }
        // Once only: an observable query runs again on the same params.
        (converter as? Convertible)?.let {
            // The key maps are rewritten in place on qs, so every later run of this query sees the
            // converted keys.
            convertKeys(it, qs.equalParams)
            convertKeys(it, qs.likeParams)
        }
        if (!isObservable) return executor.query<Any?, Any?>(qs, query(provider, qs, converter))
        // updates is lateinit because the dispose callback is built before the handler
        // subscription exists. It is assigned before the observable is returned.
        lateinit var updates: Disposable
        val observable = Observable.create(object : OnSubscribe<Any> {
            override fun subscribe(subscriber: (Any) -> Unit) {
                executor.query<Any?, Any?>(qs, query(provider, qs, converter))?.let(subscriber)
            }
        }, { updates.dispose() })
        // Each load or failure of the config points the provider at the trace's path and runs the
        // query again. A null result is not dispatched.
        updates = handler.observe(configCode).subscribe { trace ->
            provider.log(trace.configId, trace.configVersion, trace.configPath)
            executor.query<Any?, Any?>(qs, query(provider, qs, converter))?.let { observable.dispatchNext(it) }
        }
        return observable
    }

    private fun query(provider: Logger<Any>, qs: QueryParams, converter: Converter<CoreEntity, Any?>?): List<Any?> {
        val trace = handler.trace(configCode)
        // A configVersion of -1 means nothing is loaded. A load is requested without waiting, so
        // this query reads whatever is already there.
        if (trace.configVersion < 0) {
            // Absent: ask for it in the background.
            Scheduler.execute(Runnable { trace.stateListener.onChanged(configCode, trace.configType, File(trace.configPath)) })
        }
        // Rows that are not CoreEntity pass through unchanged, for example the Files returned by a
        // type-2 provider.
        return provider.queryEntities(qs).map {
            if (it is CoreEntity && converter != null) converter.convertEntity(it) else it
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun convertKeys(convertible: Convertible, params: MutableMap<String, String>) {
        if (params.isEmpty()) return
        // convert works on a copy. params is replaced only after convert returns, so an exception
        // leaves the keys unchanged.
        val converted = convertible.convert(HashMap(params)) as Map<String, String>
        params.clear()
        params.putAll(converted)
    }

    companion object {
        fun create(cloudConfig: CloudConfig, configCode: String, isObservable: Boolean): QueryProvider =
            QueryProvider(cloudConfig, configCode, isObservable)
    }
}
