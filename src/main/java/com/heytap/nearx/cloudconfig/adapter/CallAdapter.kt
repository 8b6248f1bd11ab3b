package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.lang.reflect.Type

/**
 * The call adapter for config map to interface service real type
 *
 */
interface CallAdapter<ResultT, ReturnT> {
    /**
     * Turns a config lookup into the interface method's return type; may return null.
     */
    fun adapt(configId: String?, params: MethodParams, args: Array<out Any?>): ReturnT?

    abstract class Factory {
        // Returns null when this factory cannot handle the given return type and annotations.
        abstract fun createAdapter(
            returnType: Type,
            annotations: Array<Annotation>, cloudConfig: CloudConfig
        ): CallAdapter<*, *>?
    }

}
