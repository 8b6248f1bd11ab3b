package com.heytap.trace

/**
 * @description: app接入heytapTrace的配置类
 */
data class AppTraceConfig @JvmOverloads constructor(var enableTrace: Boolean,
                                                    val traceConfigId: Long = 0L,
                                                    var traceConfigCode: String = ""
)
