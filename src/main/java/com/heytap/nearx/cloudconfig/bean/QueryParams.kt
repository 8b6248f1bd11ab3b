package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * One query on a config: its code, the method's types (return, entity, element), the values the
 * parameter handlers put, and the equality and LIKE conditions on the entity's fields.
 */
class QueryParams(private val configCode: String, val types: List<Type> = emptyList()) {
    /**
     * ConcurrentHashMap rejects null values, which is why put removes the key instead of storing
     * null.
     */
    private val queryMap = ConcurrentHashMap<String, Any>()

    private var defaultValue: Any? = null

    /**
     * Field name to required value; QueryProvider may rewrite both maps through a Convertible.
     */
    val equalParams: MutableMap<String, String> = ConcurrentHashMap()

    val likeParams: MutableMap<String, String> = ConcurrentHashMap()

    /** A null value removes the key. */
    fun put(key: String, value: Any?) {
        if (value == null) queryMap.remove(key) else queryMap[key] = value
    }

    fun configCode(): String = configCode

    fun getQueryMap(): Map<String, Any?> = queryMap

    fun getDefaultValue(): Any? = defaultValue

    /** What the method returns when no row matches (a @Default argument). */
    fun setDefaultValue(value: Any?) {
        defaultValue = value
    }
}
