/*
 * Turns a reflected service method into something that can be called. The factory rejects return
 * types that contain a type variable or wildcard, and methods declared void. It then parses the
 * method's parameters and hands the work to EntityCallAdapter.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.Method

/**
 * CallAdapter , 简而言之，用来请求服务
 */
abstract class CallAdapter<T> {

    companion object CallAdapterFactory {
        fun <T> create(cloudConfigCtrl: CloudConfig, method: Method): CallAdapter<T> {
            val returnType = method.genericReturnType
            if (TypeUtils.hasUnresolvableType(returnType)) {
                throw IllegalArgumentException(
                    "Method "
                            + method
                            + " return type must not include a type variable or wildcard: "
                            + returnType
                )
            }

            // Void.TYPE is the primitive void class, so only methods declared void fail here; a
            // method returning boxed Void gets past this check.
            if (returnType === Void.TYPE) {
                throw IllegalArgumentException(
                    method.toString() + " : Service methods cannot return void."
                )
            }

            val params = MethodParams.parse(cloudConfigCtrl, method)
            // The result type is left as Any? because the adapter found at runtime decides it;
            // only the caller-facing return type T is carried through.
            return EntityCallAdapter.create<Any?, T>(cloudConfigCtrl, method, params)
        }
    }

    abstract operator fun invoke(configId: String?, args: Array<Any>): T?
}
