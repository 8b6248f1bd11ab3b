/*
 * Mutable, serializable record of one node in a call chain; TraceHandler fills its ID, level,
 * server IP, end time, status and error text. toString lists all twelve fields in declaration
 * order and quotes the strings. Unset strings print as null and unset times as 0.
 */
package com.heytap.trace

import java.io.Serializable

/**
 * @description:单个调用链节点
 */
class TraceSegment : Serializable {
    var traceId: String? = null
    var methodName: String? = null
    var level: String? = null
    var appPackage: String? = null
    var serverIp: String? = null
    var brand: String? = null
    var appVersion: String? = null
    var model: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var status: String? = null
    var errorMsg: String? = null
    /**
     * For a failed call, the output ends like status='error', errorMsg='<exception text>'}.
     */
    override fun toString(): String {
        val sb: StringBuilder = StringBuilder("AndroidTraceSegment{").apply {
        append("traceId='").append(traceId).append('\'')
        append(", methodName='").append(methodName).append('\'')
        append(", level='").append(level).append('\'')
        append(", appPackage='").append(appPackage).append('\'')
        append(", serverIp='").append(serverIp).append('\'')
        append(", brand='").append(brand).append('\'')
        append(", appVersion='").append(appVersion).append('\'')
        append(", model='").append(model).append('\'')
        append(", startTime=").append(startTime)
        append(", endTime=").append(endTime)
        append(", status='").append(status).append('\'')
        append(", errorMsg='").append(errorMsg).append('\'')
        append('}')}
        return sb.toString()
    }
}
