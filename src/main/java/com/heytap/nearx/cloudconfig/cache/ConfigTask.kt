package com.heytap.nearx.cloudconfig.cache

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.adapter.ConfigResourceProvider
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.UpdateItem
import com.heytap.nearx.cloudconfig.cache.filecache.ZipConfigCache
import com.heytap.nearx.cloudconfig.converter.ConfigResultHandler
import com.heytap.nearx.cloudconfig.filecache.ConfigDownloader
import com.heytap.nearx.cloudconfig.filecache.GzipConfigCache
import com.heytap.nearx.cloudconfig.filecache.PlainConfigCache
import com.heytap.nearx.cloudconfig.report.ConfigEventReporter
import com.heytap.nearx.cloudconfig.task.CloudTask
import com.heytap.nearx.net.CloudHttpClient
import java.io.File

/**
 * The update manager: asks the server for the configs newer than the stored versions, downloads
 * and verifies each one, caches it by type and hands it to the handler.
 */
internal class ConfigTask(
    private val dirConfig: ConfigStore,
    private val logger: Logger,
    private val handler: ConfigResultHandler,
    private val client: CloudHttpClient,
    private val resourceProvider: ConfigResourceProvider,
    private val eventReporter: ConfigEventReporter,
    private val checkUpdateClient: CheckUpdateClient,
    private val signatureKey: String,
    private val callback: ConfigCallback
) {

    /** Runs on the calling thread; false when the check itself failed (each config then gets its code). */
    fun requestUpdate(context: Context, configIds: List<String>): Boolean {
        // Sends each stored version so the server can answer with only the newer configs.
        val items = configIds.map { UpdateItem(it, dirConfig.getConfigVersion(it)) }
        val response = checkUpdateClient.checkUpdate(resourceProvider.checkUpdateUrl(), items, resourceProvider.ctrlType())
        // A response without a code counts as -1 and fails the check below.
        val code = response.code ?: -1
        callback.reportEvent(context, CloudTask.CATEGORY_ID, EVENT_CHECK_UPDATE,
                mutableMapOf("code" to code.toString(), "configIds" to configIds.joinToString(",")))
        // Any code but 200 fails every requested config, reporting each and telling its observers.
        if (code != 200) {
            configIds.forEach {
                eventReporter.reportFailure(0, it, code)
                handler.onFailure(0, it, code, IllegalStateException("check update failed with code $code"))
            }
            return false
        }
        // A failing item is logged and skipped, so the rest of the response is still handled.
        response.items.forEach { item ->
            try {
                download(item)
            } catch (e: Exception) {
                callback.logError("update of ${item.configId} failed: $e", e)
            }
        }
        return true
    }

    /** A failed download, unpack or check not already reported by the task is reported as -1. */
    private fun download(item: ConfigItem) {
        val task = callback.createTask(item)
        val result = ConfigDownloader(dirConfig, client, task, item, signatureKey, DOWNLOAD_TIMEOUT).getResult()
        // A null configInfo throws here, and requestUpdate logs it for this item only.
        val info = result.configInfo()!!
        // Only a successful download is cached; each type caches its own way, and an unknown type
        // counts as not cached.
        val cached = result.isSuccess() && when (info.configType) {
            1 -> GzipConfigCache(dirConfig, result, task).cachedResult.first
            2 -> File(PlainConfigCache(dirConfig, result, task).cachedPath).exists()
            3 -> ZipConfigCache(dirConfig, result, task).cachedResult().first
            else -> false
        }
        logger.debug(TAG, "config $info cached: $cached")
        if (cached) {
            handler.onConfigsLoaded(listOf(info))
        } else if (task.stage >= 0) {
            task.report(-1)
        }
    }

    /** The config is in use at this version: store the version and flag the pair as done. */
    fun onResult(configId: String, configType: Int, version: Int) {
        dirConfig.saveConfigVersion(configId, version)
        dirConfig.markConfigDone(configId, version)
        logger.debug(TAG, "config $configId@$version (type $configType) loaded")
    }

    companion object {
        private const val TAG = "ConfigTask"
        private const val DOWNLOAD_TIMEOUT = 30_000
        const val EVENT_CHECK_UPDATE = "check_update"
    }
}
