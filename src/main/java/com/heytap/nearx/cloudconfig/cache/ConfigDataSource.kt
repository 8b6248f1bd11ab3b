package com.heytap.nearx.cloudconfig.cache

import android.content.Context
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.ConfigResourceProvider
import com.heytap.nearx.cloudconfig.adapter.LocalConfig
import com.heytap.nearx.cloudconfig.adapter.ResultListener
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.filecache.ConfigStreamParser
import com.heytap.nearx.cloudconfig.filecache.GzipConfigCache
import com.heytap.nearx.cloudconfig.filecache.PlainConfigCache
import com.heytap.nearx.cloudconfig.cache.filecache.TimeIntervalChecker
import com.heytap.nearx.cloudconfig.cache.filecache.ZipConfigCache
import com.heytap.nearx.cloudconfig.device.MatchConditions
import com.heytap.nearx.cloudconfig.converter.ConfigResultHandler
import com.heytap.nearx.cloudconfig.report.ConfigEventReporter
import com.heytap.nearx.cloudconfig.task.CloudTask
import com.heytap.nearx.net.CloudHttpClient
import java.util.concurrent.CopyOnWriteArrayList

/**
 * ConfigDataSource
 * <p>
 *     Describe the config request「entrance」and「cloudConfig exchange manager」that is the bridge use to exchange
 * ConfigData between local and remote.
 *
 * @param controller {@link CloudConfig}
 * @param productId  which config library are in trace used for.
 * @param configType type of the configs
 * @param dirConfig  local config storage
 * @param conditions {@link MatchConditions}
 * <p>
 */
internal class ConfigDataSource private constructor(
        private val controller: CloudConfig,
        private val productId: String,
        private val configType: Int,
        private val dirConfig: ConfigStore,
        private val conditions: MatchConditions
) : ResultListener<ConfigInfo>, ConfigCallback {

    /**
     * Read once from the store when the data source is constructed.
     */
    private var conditionsDimen = dirConfig.conditionsDimen()

    companion object {
        fun create(controller: CloudConfig, productId: String, configType: Int, dirConfig: ConfigStore, matchConditions: MatchConditions): ConfigDataSource {
            return ConfigDataSource(controller, productId, configType, dirConfig, matchConditions)
        }
    }


    /**
     * cache & observer the configList of remote.
     */
    val resultHandler = ConfigResultHandler(this,dirConfig, controller.logger())

    /**
     * 预下载组件初始化
     *
     */
    private val lazyTaskManager = lazy {
        // The lazy block throws if CloudHttpClient, ConfigResourceProvider or ConfigEventReporter
        // is not registered, and it does so on the first use of configTask, not at construction.
        val client = controller.component(CloudHttpClient::class.java)!!

        val checkUpdateClient = CheckUpdateClient(client, controller.logger() ,productId, conditions)

        ConfigTask(dirConfig, controller.logger(), resultHandler, client,
                controller.component(ConfigResourceProvider::class.java)!!, controller.component(ConfigEventReporter::class.java)!!,
                checkUpdateClient, signatureKey(),this
        )
    }


    private val configTask
        get() = lazyTaskManager.value

    /**
     * The configId, version and configType of the item must be non-null, or task creation throws.
     */
    override fun createTask(configItem: ConfigItem): CloudTask = CloudTask.create(
            configType, productId, configItem.configId!!, configItem.version!!,
            configItem.configType!!, conditions.customParams(), conditions.baseParams(),  controller,  resultHandler)
        {
            log(it, "TASK")
        }

    override fun reportEvent(context: Context, categoryId: String, eventId: String, map: MutableMap<String, String>) {
        controller.reportEvent(context, categoryId, eventId, map)
    }



    /**
     * 判断是否需要检查检查更新：
     *
     * @param configId
     * @param forceUpdate 是否强制检查更新
     */
    fun checkUpdate(context: Context, configId: String, forceUpdate: Boolean) {
        // Update runs only when the stored version for this id is zero or below and the id is outside
        // its time interval; otherwise the call requests nothing.
        if (dirConfig.getConfigVersion(configId) <= 0) {
            // Inside the interval, a check without forceUpdate is turned into a failure with code -4
            // so observers still get a result instead of waiting; a forced one (a query's re-check
            // of an absent config, run again on each failure) does nothing.
            if (TimeIntervalChecker.intance.get().isInInterval(configId)) {
                if (!forceUpdate) resultHandler.onFailure(0, configId, -4, IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
                return
            }
            configTask.requestUpdate(context,listOf(configId))
        }
    }

    fun loadConfigs(
            context: Context,
            localConfigs: List<LocalConfig>,
            defaultConfigs: MutableList<String>,
            callback: (result: MutableList<ConfigInfo>, after: () -> Unit) -> Unit
    ) {
        // 3.trace productId
        resultHandler.traceConfigIds(defaultConfigs)

        // 4.copy asset's data to file
        val assetConfigList = loadAssetConfigs(context, localConfigs)

        // 5.update config info to memory
        resultHandler.updateConfigs(assetConfigList)

        // 6.checking configFile from file
        val localconfigList = checkoutLocalConfigs()
        // 7.update config info to memory
        callback(localconfigList,{
            // onConfigsLoaded runs only when the caller invokes the after lambda, so the caller
            // decides when the loaded list is published.
            resultHandler.onConfigsLoaded(localconfigList)
        })
    }

    /**
     * 1.onResult updateResult
     */
    override fun onConfigResult(result: ConfigInfo) {
        configTask.onResult(
                result.configId, result.configType, result.version)
    }


    fun reportFailure(configId: String, errortype: Int, state: Int) {
        controller.reportFailure(errortype, configId, state)
    }

    override fun logError(msg: String, throwable: Throwable) {
        controller.handleError(msg, throwable)
    }

    override fun onLoadFailure(t: Throwable) {
        log("on config Data loaded failure: $t", "DataSource")
    }

    /**3.
     * remove config version flag.
     */
    fun removeConfigs(configList: MutableList<String>) {
        resultHandler.traceConfigIds(configList)
    }

    /**
     * use keyList to request new config after checking it is useless
     *
     *
     */
    fun requestConfigs(context: Context, keyList: MutableList<String>): Boolean {
        // Only ids already tracked by resultHandler are requested; unknown keys are dropped, and an
        // empty intersection returns false without touching the lazy task.
        val filterKey = keyList.intersect(resultHandler.configIds())
        return if (filterKey.isEmpty()) {
            false
        } else {
            // The LinkedHashSet keeps the first-seen order of the filtered ids while dropping
            // duplicates before the update request.
            configTask.requestUpdate(context, LinkedHashSet(filterKey).toList())
        }
    }

    /**
     * 2.
     * Copies the bundled asset configs into local storage.
     */
    private fun loadAssetConfigs(
            context: Context,
            localConfigList: List<LocalConfig>
    ): List<ConfigInfo> {
        val assetConfigList = CopyOnWriteArrayList<ConfigInfo>()
        for (info in localConfigList) {
            try {
                // Each asset is parsed and checked against the signature key; one that fails the
                // check is logged and skipped, and the loop continues.
                val parsedResult = ConfigStreamParser(dirConfig, info.data().inputStream(), signatureKey()) { trace(it) }.getParsedResult()
                if (!parsedResult.isSuccess()) {
                    log("Local ConfigItem[${parsedResult.configInfo()?.configId}] ,$parsedResult taskName:LocalSourceCloudTask checkFileFailed", "Asset")
                    continue
                }
                // configType 1, 2 and 3 pick the gzip, plain and zip caches; any other type is
                // cached by none of them but is still added to the result list.
                when (parsedResult.configInfo()!!.configType) {
                    1 -> {
                        log("Local unzip ConfigItem[${parsedResult.configInfo()?.configId}] and copy to database dir: $parsedResult", "Asset")
                        GzipConfigCache(dirConfig, parsedResult, null).cachedResult
                    }
                    2 -> {
                        log("Local unzip ConfigItem[${parsedResult.configInfo()?.configId}] and copy to file dir: $parsedResult", "Asset")
                        PlainConfigCache(dirConfig, parsedResult, null).cachedPath
                    }
                    3 -> {
                        log("Local unzip ConfigItem[${parsedResult.configInfo()?.configId}] and copy to ZipFile dir: $parsedResult", "Asset")
                        ZipConfigCache(dirConfig, parsedResult, null).cachedResult()
                    }
                }
                // An item is added only after its cache step returns; an exception in parsing or
                // caching skips the item and is passed to handleError.
                assetConfigList.add(parsedResult.configInfo()!!)

            } catch (e: Exception) {
                log("copy default assetConfigs failed: " + e, "Asset")
                controller.handleError(e.message
                        ?: "copy default assetConfigs failed: ", e)
            }
        }
        return assetConfigList
    }

    /**
     * trace info which cache in memory and return it.
     */
    private fun trace(configId: String): ConfigTrace {
        return resultHandler.trace(configId)
    }

    @Synchronized
    fun failUselessConfigs() {
        // Every tracked id gets the same -4 failure, so every pending observer is released at
        // once.
        resultHandler.configIds().forEach {
            resultHandler.onFailure(0, it, -4, IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
        }
    }


    private fun log(any: Any, tag: String = "DataSource") {
        controller.logger().debug(tag, any.toString())
    }


    /**
     * 检查本地配置文件，并返回本地配置列表
     *
     */
    private fun checkoutLocalConfigs(): MutableList<ConfigInfo> {
        log("start checkout local configFiles and do merge when duplicated.", "DataSource")
        // If the local listing throws, the error is reported and an empty list is returned, so
        // loading goes on with no local configs.
        val localConfigs = try {
            dirConfig.listLocalConfigs().toMutableList()
        } catch (e: Exception) {
            log("checkUpdateRequest failed, reason is ${e}", "Request")
            controller.handleError(e.message ?: "", e)
            CopyOnWriteArrayList<ConfigInfo>()
        }
        log("refresh local configs and newConfigList is $localConfigs", "DataSource")
        return localConfigs
    }


    /**
     * 对于配置签名，如果是Debug模式下，返回Debug签名，否则返回release签名。
     */
    private fun signatureKey(): String =
        if (controller.isDebug()) {
            TestEnv.cloudConfigSignatureKey()
        } else {
            "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"
        }


}
