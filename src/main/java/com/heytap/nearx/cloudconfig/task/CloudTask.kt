/*
 * A per-config ConfigReporter that the download and cache steps report their stages to. report
 * stores the stage and logs it. A negative stage goes to the controller's failure report and to
 * the result handler, whose observers then see the code in the trace. Stage 4 sends a
 * config_updated event with the match params and the config's identity. Instances are made only
 * through create.
 */
package com.heytap.nearx.cloudconfig.task

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.converter.ConfigResultHandler
import com.heytap.nearx.cloudconfig.stat.ConfigReporter

/**
 * Tracks the update of one config: a negative stage is a failure (reported, and passed to the
 * handler), stage 4 reports the update as an event.
 */
class CloudTask private constructor(
    private val ctrlType: Int,
    private val productId: String,
    private val configId: String,
    private val version: Int,
    private val configType: Int,
    private val customParams: Map<String, String>,
    private val baseParams: Map<String, String>,
    private val controller: CloudConfig,
    private val handler: ConfigResultHandler,
    private val log: (String) -> Unit
) : ConfigReporter {

    /** The last stage reported. */
    @Volatile
    var stage = 0
        private set

    override fun report(stage: Int, path: String) {
        // The stage is stored before any side effect. The update task's stage >= 0 check therefore
        // sees a failure already reported here and does not report -1 again.
        this.stage = stage
        log("config[$configId@$version] stage $stage $path")
        if (stage < 0) {
            controller.reportFailure(configType, configId, stage)
            handler.onFailure(configType, configId, stage, IllegalStateException("config[$configId@$version] failed at stage $stage"))
        } else if (stage == 4) {
            // Later maps win on +. A base param replaces a custom param with the same key, and the
            // five identity keys replace both.
            val map = customParams + baseParams + mapOf(
                "productId" to productId, "ctrlType" to ctrlType.toString(), "configId" to configId,
                "version" to version.toString(), "configType" to configType.toString()
            )
            controller.reportEvent(controller.context, CATEGORY_ID, EVENT_UPDATED, map)
        }
    }

    /**
     * Errors are logged and passed to controller.handleError only. The stage is left unchanged, so
     * nothing reaches the result handler from here.
     */
    override fun reportError(e: Throwable) {
        log("config[$configId@$version] error $e")
        controller.handleError("config[$configId@$version]: ${e.message}", e)
    }

    companion object {
        const val CATEGORY_ID = "cloud_config"
        const val EVENT_UPDATED = "config_updated"

        fun create(
            ctrlType: Int, productId: String, configId: String, version: Int, configType: Int,
            customParams: Map<String, String>, baseParams: Map<String, String>,
            controller: CloudConfig, handler: ConfigResultHandler, log: (String) -> Unit
        ): CloudTask = CloudTask(ctrlType, productId, configId, version, configType, customParams, baseParams, controller, handler, log)
    }
}
