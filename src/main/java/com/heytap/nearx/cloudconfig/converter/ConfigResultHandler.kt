package com.heytap.nearx.cloudconfig.converter

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.adapter.ResultListener
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.cache.ConfigStore
import com.heytap.nearx.cloudconfig.subscribe.Observable
import com.heytap.nearx.cloudconfig.subscribe.OnSubscribe
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the trace of every tracked config and tells each config's observers when it is loaded
 * or fails (the trace's state then holds the failure code).
 */
class ConfigResultHandler(
    private val listener: ResultListener<ConfigInfo>,
    private val dirConfig: ConfigStore,
    private val logger: Logger
) {
    private val traces = ConcurrentHashMap<String, ConfigTrace>()

    private val observables = ConcurrentHashMap<String, Observable<ConfigTrace>>()

    /** Asked to load a config again; the controller points it at checkUpdate. */
    lateinit var stateListener: ConfigTrace.StateListener

    /**
     * getOrPut on a ConcurrentMap may build a trace twice under a race, but only one is stored and
     * returned.
     */
    fun trace(configId: String): ConfigTrace = traces.getOrPut(configId) {
        // stateListener is read only when the trace calls it, so it may be set after traces exist.
        ConfigTrace(configId) { id, type, file -> stateListener.onChanged(id, type, file) }
    }

    fun configIds(): Iterable<String> = traces.keys

    fun traceConfigIds(configIds: List<String>) {
        configIds.forEach { trace(it) }
    }

    /** Records each config's type, version and path in its trace. */
    fun updateConfigs(configs: List<ConfigInfo>) {
        configs.forEach {
            trace(it.configId).apply {
                configType = it.configType
                configVersion = it.version
                configPath = dirConfig.getFilePath(it.configId, it.version, it.configType)
                // Success clears any earlier failure code.
                state = 0
            }
        }
    }

    /** Records the configs, hands each to the listener and tells its observers. */
    fun onConfigsLoaded(configs: List<ConfigInfo>) {
        updateConfigs(configs)
        configs.forEach {
            // A listener failure goes to onLoadFailure and does not stop the other configs or the
            // observers.
            try {
                listener.onConfigResult(it)
            } catch (e: Exception) {
                listener.onLoadFailure(e)
            }
            // Only configs that someone has asked to observe are dispatched.
            observables[it.configId]?.dispatchNext(trace(it.configId))
        }
    }

    fun onFailure(type: Int, configId: String, code: Int, t: Throwable) {
        logger.warn(TAG, "config[$configId] type $type failed with $code: $t")
        val trace = trace(configId)
        // The code stays until the next updateConfigs resets it to 0.
        trace.state = code
        observables[configId]?.dispatchNext(trace)
    }

    /** The trace of the config each time it is loaded or fails. */
    fun observe(configId: String): Observable<ConfigTrace> = observables.getOrPut(configId) {
        // This hook emits nothing on subscribe; traces arrive only through dispatchNext.
        Observable.create(object : OnSubscribe<ConfigTrace> {
            override fun subscribe(subscriber: (ConfigTrace) -> Unit) {}
        })
    }

    private companion object {
        const val TAG = "ConfigResultHandler"
    }
}
