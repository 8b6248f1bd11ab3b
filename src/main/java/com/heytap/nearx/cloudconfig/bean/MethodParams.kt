/*
 * Built once per service method by parse. The config code comes from the proxy manager's service
 * config for the method's declaring interface. Each parameter gets the first handler that any of
 * its annotations yields.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.proxy.ParamHandler
import java.lang.reflect.Method

/** A service method's config code and one handler per parameter (null where no parser claims it). */
class MethodParams private constructor(
    private val configCode: String,
    private val paramHandlers: List<ParamHandler<Any?>?>
) {
    fun configCode(): String = configCode

    fun paramHandlers(): List<ParamHandler<Any?>?>? = paramHandlers

    companion object {
        fun parse(cloudConfig: CloudConfig, method: Method): MethodParams {
            val proxyManager = cloudConfig.proxyManager
            // The first component of the service config pair is used as the code.
            val configCode = proxyManager.getServiceConfig(method.declaringClass).first
            val handlers = method.genericParameterTypes.mapIndexed { index, type ->
                val annotations = method.parameterAnnotations[index]
                // Annotations are tried in declared order and the first non-null adapter wins. A
                // parameter that no annotation claims keeps a null entry, so the list stays
                // aligned by index with the parameters.
                annotations.firstNotNullOfOrNull {
                    proxyManager.findAnnotationAdapter<Any?>(method, index, type, annotations, it)
                }
            }
            return MethodParams(configCode, handlers)
        }
    }
}
