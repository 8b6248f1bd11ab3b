package com.heytap.nearx.cloudconfig.bean

import java.io.File

/**
 * What is known in memory of one config: its type, version and path, and [state], the code of
 * its last failure (0 while none).
 */
class ConfigTrace(val configId: String, val stateListener: StateListener) {
    @Volatile
    var configType: Int = 0

    /** -1 while nothing is loaded. */
    @Volatile
    var configVersion: Int = -1

    /**
     * Empty until updateConfigs fills it from the store for this version and type.
     */
    @Volatile
    var configPath: String = ""

    /**
     * Set back to 0 each time updateConfigs records the config.
     */
    @Volatile
    var state: Int = 0

    /** Asked to load the config again when its data is missing. */
    fun interface StateListener {
        fun onChanged(configId: String, configType: Int, file: File)
    }
}
