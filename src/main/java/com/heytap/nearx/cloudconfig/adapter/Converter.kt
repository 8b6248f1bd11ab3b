package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfig
import java.io.IOException
import java.lang.reflect.Type

/**
 * Converts a value of type In into Out.
 * @param <In>
 * @param <Out>
 */
interface Converter<In : Any?, Out : Any?> {
    @Throws(IOException::class)
    fun convertEntity(entity: In): Out?

    open class Factory {
        // The default factory handles no type pairs and always returns null.
        open fun <In, Out> createConverter(
            cloudConfig: CloudConfig,
            inType: Type,
            outType: Type
        ): Converter<In, Out>? {
            return null
        }
    }

    open class ConverterBase
}
