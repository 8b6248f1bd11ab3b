/*
 * Reflection helpers for building service proxies. They check a type for type variables or
 * wildcards, resolve raw classes and upper bounds, build errors tagged with the method, and hash
 * text to hex MD5.
 */
package com.heytap.nearx.cloudconfig.util

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.ApiEnv
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.security.MessageDigest

object TypeUtils {
    /**
     * Only Class, ParameterizedType and GenericArrayType can resolve. A TypeVariable or
     * WildcardType anywhere inside, as in List<T>, gives true.
     */
    fun hasUnresolvableType(type: Type?): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
        else -> true
    }

    /**
     * message is a String.format pattern filled from args. For example, "bad %s" with "x" reads
     * "bad x", followed by a line naming Service.method.
     */
    fun methodError(method: Method, cause: Throwable?, message: String, vararg args: Any?): RuntimeException =
        IllegalArgumentException(
            message.format(*args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name, cause
        )

    fun validateServiceInterface(service: Class<*>) {
        require(service.isInterface) { "API declarations must be interfaces: $service" }
    }

    /** Logs the error; in the test environment it also throws. */
    fun reportError(msg: String, apiEnv: ApiEnv, logger: Logger) {
        logger.error("TypeUtils", msg)
        if (apiEnv.isTest()) throw IllegalArgumentException(msg)
    }

    /**
     * A generic array maps to the array class of its component's raw type, built from an empty
     * instance. For example, List<String>[] becomes List[].
     */
    fun getRawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is TypeVariable<*> -> Any::class.java
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> throw IllegalArgumentException("unexpected type $type")
    }

    /**
     * For Map<String, ? extends Foo>, index 1 gives Foo. A plain argument is returned as it is.
     */
    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val argument = type.actualTypeArguments[index]
        return if (argument is WildcardType) argument.upperBounds[0] else argument
    }

    /** Hex MD5: stable, and safe in file names and regexes. */
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
