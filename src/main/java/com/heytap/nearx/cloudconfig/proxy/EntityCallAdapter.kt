/*
 * Pairs an entity adapter with the method's parsed parameters. The adapter is looked up in
 * CloudConfig by the method's generic return type and annotations. Each invocation passes the
 * config id, those params and the raw arguments straight to that adapter, so all conversion logic
 * lives in the adapter.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.Method

internal class EntityCallAdapter<ResultT, ReturnT> private constructor(
    private val entityAdapter: EntityAdapter<ResultT, ReturnT>,
    private val params: MethodParams
) : CallAdapter<ReturnT>() {

    companion object EntityCallAdapterFactory {

        fun <ResultT, ReturnT> create(
            cloudConfigCtrl: CloudConfig,
            method: Method,
            params: MethodParams
        ): EntityCallAdapter<ResultT, ReturnT> {
            val adapter =
                createEntityAdapter<ResultT, ReturnT>(cloudConfigCtrl, method)
            return EntityCallAdapter(adapter, params)
        }

        private fun <ResultT, ReturnT> createEntityAdapter(
            cloudConfigCtrl: CloudConfig,
            method: Method
        ): EntityAdapter<ResultT, ReturnT> {
            try {
                // Generic types are erased at runtime, so this cast cannot fail here; a mismatched
                // adapter only shows up when its result is used.
                @Suppress("UNCHECKED_CAST")
                return cloudConfigCtrl.findEntityAdapter(
                    method.genericReturnType,
                    method.annotations
                ) as EntityAdapter<ResultT, ReturnT>
            } catch (e: RuntimeException) {
                // Any RuntimeException from the lookup is rethrown through TypeUtils.methodError,
                // with the method and its return type in the message.
                throw TypeUtils.methodError(
                    method, e, "Unable to just call adapter for %s",
                    method.genericReturnType
                )
            }

        }
    }

    override fun invoke(configId: String?, args: Array<Any>): ReturnT? {
        // May return null when the entity adapter yields null.
        return entityAdapter.adapt(configId, params, args)
    }
}
