/*
 * Sets up one product's config pipeline: construction builds the match conditions, a store tied to
 * them, the data source and the proxy manager, then registers default components and the query
 * annotation parsers. start clears other conditions' data, loads and publishes configs, then
 * schedules a server request for every tracked id. Components live in a class-keyed concurrent
 * map, so a later registration replaces a default. Proxies resolve call adapters and converters by
 * asking the factory lists in order and taking the first answer.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.net.ConnectivityManager
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.adapter.Area
import com.heytap.nearx.cloudconfig.adapter.CallAdapter
import com.heytap.nearx.cloudconfig.adapter.ConfigResourceProvider
import com.heytap.nearx.cloudconfig.adapter.Converter
import com.heytap.nearx.cloudconfig.adapter.CustomEventAdapter
import com.heytap.nearx.cloudconfig.adapter.ErrorLogAdapter
import com.heytap.nearx.cloudconfig.adapter.LocalConfig
import com.heytap.nearx.cloudconfig.adapter.areaUrl
import com.heytap.nearx.cloudconfig.anotation.QueryAnnotationParser
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.cache.ConfigDataSource
import com.heytap.nearx.cloudconfig.cache.ConfigStore
import com.heytap.nearx.cloudconfig.converter.ConfigCallAdapter
import com.heytap.nearx.cloudconfig.converter.DynamicAreaHost
import com.heytap.nearx.cloudconfig.converter.EntityConverter
import com.heytap.nearx.cloudconfig.device.MatchConditions
import com.heytap.nearx.cloudconfig.proxy.ProxyManager
import com.heytap.nearx.cloudconfig.report.ConfigEventReporter
import com.heytap.nearx.cloudconfig.subscribe.Scheduler
import com.heytap.nearx.cloudconfig.task.CloudTask
import com.heytap.nearx.net.CloudHttpClient
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * The cloud config controller of one product: its local store, its data source (bundled configs,
 * check-update and download), its components and the service proxies. The test environment is
 * also debug mode: files are then verified with TestEnv's key.
 */
class CloudConfig @JvmOverloads constructor(
    val context: Context,
    private val productId: String,
    private val area: Area,
    private val env: ApiEnv = ApiEnv.RELEASE,
    val logger: Logger = Logger(LogLevel.LEVEL_WARNING)
) : ConfigEventReporter {

    /**
     * One value per class key; component casts it back to that class.
     */
    private val components = ConcurrentHashMap<Class<*>, Any>()

    /**
     * findEntityAdapter asks DynamicAreaHost's factory before the general config adapter.
     */
    private val adapterFactories: List<CallAdapter.Factory> = listOf(DynamicAreaHost.factory, ConfigCallAdapter.FACTORY)

    private val converterFactories: List<Converter.Factory> = listOf(EntityConverter.entityFactory)

    private val conditions = MatchConditions.create(context)

    /**
     * Properties initialize in declaration order, and the next line hands this store to the data
     * source, so dirConfig must stay above dataSource.
     */
    private val dirConfig = ConfigStore(context, env, productId, "", conditions.toString(), logger, env.isTest())

    internal val dataSource = ConfigDataSource.create(this, productId, CTRL_TYPE, dirConfig, conditions)

    val proxyManager = ProxyManager(this)

    init {
        // A state change reported for a config triggers checkUpdate for that id with forceUpdate
        // true.
        dataSource.resultHandler.stateListener = ConfigTrace.StateListener { id, _, _ -> dataSource.checkUpdate(context, id, true) }
        // Defaults are registered during construction, so they exist before start; later
        // regComponent calls replace them.
        regComponent(CloudHttpClient::class.java, CloudHttpClient())
        regComponent(ConfigResourceProvider::class.java, object : ConfigResourceProvider {
            // The check-update URL follows the area given to the constructor.
            override fun checkUpdateUrl(): String = area.areaUrl()

            override fun ctrlType(): Int = CTRL_TYPE
        })
        // The controller itself takes failure reports and forwards them as events.
        regComponent(ConfigEventReporter::class.java, this)
        QueryAnnotationParser.parsers.forEach { proxyManager.addAnnotationParser(it) }
    }

    /**
     * Drops other conditions' data, loads the bundled and stored configs and publishes them, then
     * asks the server for newer versions of every tracked config on the IO scheduler.
     */
    @JvmOverloads
    fun start(localConfigs: List<LocalConfig> = emptyList(), defaultConfigs: List<String> = emptyList()) {
        dirConfig.deleteOtherConditions()
        // The callback publishes the loaded configs first and only then schedules the server
        // request, so stored values are out before any network round trip.
        dataSource.loadConfigs(context, localConfigs, defaultConfigs.toMutableList()) { _, publish ->
            publish()
            Scheduler.execute(Runnable {
                // The tracked ids are copied when the task runs, not when start was called.
                dataSource.requestConfigs(context, dataSource.resultHandler.configIds().toMutableList())
            })
        }
    }

    /** Asks the server for [configId] when nothing is stored for it (see ConfigDataSource.checkUpdate). */
    fun checkUpdate(context: Context, configId: String, forceUpdate: Boolean) = dataSource.checkUpdate(context, configId, forceUpdate)

    fun logger(): Logger = logger

    /**
     * The same flag is given to the store, so debug mode and test verification go together.
     */
    fun isDebug(): Boolean = env.isTest()

    /**
     * A missing service or no active network counts as offline.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

    /**
     * Null when nothing is registered; regComponent's type parameter ties each value to its key,
     * so the cast matches.
     */
    fun <T> component(clazz: Class<T>): T? = clazz.cast(components[clazz])

    /** Replaces the component registered for [clazz]; register before the first update. */
    fun <T : Any> regComponent(clazz: Class<T>, component: T) {
        components[clazz] = component
    }

    /**
     * Throws when no factory returns an adapter, so an unsupported return type fails here instead
     * of yielding null.
     */
    fun findEntityAdapter(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *> =
        adapterFactories.firstNotNullOfOrNull { it.createAdapter(returnType, annotations, this) }
            ?: throw IllegalArgumentException("no call adapter for $returnType")

    /**
     * Unlike findEntityAdapter, returns null when no factory can convert.
     */
    internal fun <In, Out> findConverter(inType: Type, outType: Type): Converter<In, Out>? =
        converterFactories.firstNotNullOfOrNull { it.createConverter<In, Out>(this, inType, outType) }

    /** Events go to the CustomEventAdapter component, with the product id as their code. */
    fun reportEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        // A non-numeric product id becomes code 0, e.g. "123" gives 123 and "abc" gives 0; with no
        // adapter registered the event is dropped.
        component(CustomEventAdapter::class.java)?.recordEvent(context, productId.toIntOrNull() ?: 0, categoryId, eventId, map.toMutableMap())
    }

    override fun reportFailure(errorType: Int, configId: String, state: Int) {
        // Failures are logged even when no event adapter is registered.
        logger.warn(TAG, "config[$configId] failed: type $errorType, state $state")
        // errorType and state travel as strings under CloudTask's category id.
        reportEvent(context, CloudTask.CATEGORY_ID, EVENT_FAILURE,
            mapOf("configId" to configId, "errorType" to errorType.toString(), "state" to state.toString()))
    }

    fun handleError(msg: String, throwable: Throwable) {
        logger.error(TAG, msg, throwable)
        // Without an error log component the error reaches only the logger.
        component(ErrorLogAdapter::class.java)?.logError(msg, throwable)
    }

    private companion object {
        const val TAG = "CloudConfig"
        /**
         * Passed to the data source and returned by the resource provider, so both use the same
         * value.
         */
        const val CTRL_TYPE = 0
        const val EVENT_FAILURE = "config_failure"
    }
}
