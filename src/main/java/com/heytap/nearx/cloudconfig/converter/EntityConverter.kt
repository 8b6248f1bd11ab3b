/*
 * Turns stored CoreEntity records into the type a caller asks for. entityFactory returns a
 * converter only when the input type is CoreEntity. convertEntity reads data1 directly for String
 * and the primitive types. Any other type goes to convertToObj, which creates an instance by
 * reflection and fills each FieldIndex field from the matching dataN column. convert routes
 * through convertQuery, which uses the same annotations to rename query keys from field names to
 * column names.
 */
package com.heytap.nearx.cloudconfig.converter

import base.common.util.CommonUtils
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.Convertible
import com.heytap.nearx.cloudconfig.adapter.Converter
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.log.CloudLogger
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

class EntityConverter<T>(
  @JvmField
  val type: Type,
  @JvmField
  val annotations: Array<Annotation>,
  @JvmField
  val cloudConfig: CloudConfig
) : Converter<CoreEntity, T>, Convertible {

  companion object {

    @JvmField
    val defaultFactory: Converter.ConverterBase = object : Converter.ConverterBase() {}

    @JvmField
    val entityFactory: Converter.Factory = object : Converter.Factory() {

      override fun <In, Out> createConverter(
        cloudConfig: CloudConfig,
        inType: Type,
        outType: Type
      ): Converter<In, Out>? {
        // Only CoreEntity inputs are converted here
        if (inType == CoreEntity::class.java) {
          // Converters built here always carry an empty annotations array.
          @Suppress("UNCHECKED_CAST")
          return EntityConverter<Out>(outType, arrayOf(), cloudConfig) as Converter<In, Out>
        }
        super.createConverter<In, Out>(cloudConfig, inType, outType)
        // Any input type other than CoreEntity gets null from this factory.
        return null
      }
    }

    val defaultConverterFactory: Converter.ConverterBase
      @JvmStatic get() = defaultFactory

    val entityConverterFactory: Converter.Factory
      @JvmStatic get() = entityFactory
  }

  override fun convertEntity(entity: CoreEntity): T? {
    return when {
      // Only javaPrimitiveType matches here, so a boxed type such as java.lang.Integer falls
      // through to convertToObj. A data1 of "42" read as Int gives 42, and "abc" gives null.
      // toBoolean is true only for "true" in any case.
      type == String::class.java -> entity.data1
      type == Short::class.javaPrimitiveType -> entity.data1.toShortOrNull()
      type == Int::class.javaPrimitiveType -> entity.data1.toIntOrNull()
      type == Long::class.javaPrimitiveType -> entity.data1.toLongOrNull()
      type == Float::class.javaPrimitiveType -> CommonUtils.parseFloat(entity.data1)
      type == Double::class.javaPrimitiveType -> CommonUtils.parseDouble(entity.data1)
      type == Boolean::class.javaPrimitiveType -> entity.data1.toBoolean()
      else -> convertToObj(entity)
    } as? T?
  }

  // Maps field names of the target class to their "dataN" column keys
  fun convertQuery(map: Map<String, String>): Map<String, String> {
    return try {
      val clazz = type as Class<*>
      // Every class is assignable to Any, so in effect only String returns the map unchanged.
      if (Any::class.java.isAssignableFrom(clazz) && clazz != String::class.java) {
        val fields = clazz.declaredFields
        val newMap = ConcurrentHashMap<String, String>()
        // Take the map {"name":"x","other":"y"} where field name has FieldIndex(2). It becomes
        // {"data2":"x"}. Keys that are not declared fields are dropped, and so are fields without
        // the annotation.
        fields.filter { it.name in map }.forEach {
          it.getAnnotation(FieldIndex::class.java)?.let { indexAnnotation ->
            val dataKey = "data${indexAnnotation.index}"
            // If two fields share one index, the one visited later wins.
            newMap[dataKey] = map[it.name].toString()
          }
        }
        newMap
      } else {
        map
      }
    } catch (e: Exception) {
      CloudLogger.error("EntityConverterImpl", e.message ?: "convertQueryError", e)
      // A type that is not a Class causes a ClassCastException, which ends up here, so the input
      // map comes back unchanged.
      map
    }
  }

  private fun parseValue(value: String, fieldType: Type): Any? {
    // Reference types other than String give null, and convertToObj then leaves those fields
    // untouched.
    return if (fieldType == String::class.java) {
      value
    } else if (fieldType == Short::class.javaPrimitiveType) {
      value.toShortOrNull()
    } else if (fieldType == Int::class.javaPrimitiveType) {
      value.toIntOrNull()
    } else if (fieldType == Long::class.javaPrimitiveType) {
      value.toLongOrNull()
    } else if (fieldType == Float::class.javaPrimitiveType) {
      CommonUtils.parseFloat(value)
    } else if (fieldType == Double::class.javaPrimitiveType) {
      CommonUtils.parseDouble(value)
    } else if (fieldType == Boolean::class.javaPrimitiveType) {
      value.toBoolean()
    } else {
      null
    }
  }

  // Fills FieldIndex-annotated fields from the matching "dataN" columns of the entity
  private fun convertToObj(entity: CoreEntity): T? {
    return try {

      val clazz = type as Class<*>
      // newInstance needs a no-argument constructor it can reach. Otherwise it throws, the error
      // is logged, and the result is null.
      val obj = clazz.newInstance()
      if (obj != null) {
        clazz.declaredFields.forEach { field ->
          field.getAnnotation(FieldIndex::class.java)?.also {
            var value: Any? = null
            // An index outside 1 to 19 leaves value null, so the field keeps its initial value.
            when (it.index) {
              1 -> value = parseValue(entity.data1, field.type)
              2 -> value = parseValue(entity.data2, field.type)
              3 -> value = parseValue(entity.data3, field.type)
              4 -> value = parseValue(entity.data4, field.type)
              5 -> value = parseValue(entity.data5, field.type)
              6 -> value = parseValue(entity.data6, field.type)
              7 -> value = parseValue(entity.data7, field.type)
              8 -> value = parseValue(entity.data8, field.type)
              9 -> value = parseValue(entity.data9, field.type)
              10 -> value = parseValue(entity.data10, field.type)
              11 -> value = parseValue(entity.data11, field.type)
              12 -> value = parseValue(entity.data12, field.type)
              13 -> value = parseValue(entity.data13, field.type)
              14 -> value = parseValue(entity.data14, field.type)
              15 -> value = parseValue(entity.data15, field.type)
              16 -> value = parseValue(entity.data16, field.type)
              17 -> value = parseValue(entity.data17, field.type)
              18 -> value = parseValue(entity.data18, field.type)
              19 -> value = parseValue(entity.data19, field.type)
            }
            // A value that fails to parse, such as "abc" for an int field, leaves the field's
            // initial value in place.
            value?.let {
              // Making the field accessible allows private fields to be set.
              field.isAccessible = true
              field.set(obj, it)
            }
          }
        }
        obj
      } else null
    } catch (e: Exception) {
      CloudLogger.error("EntityConverterImpl", e.message ?: "convertToObjError", e)
      null
    } as T?
  }

  override fun convert(value: Any?): Any {
    // The input must be a String-to-String map; the unchecked cast is not checked here.
    return convertQuery(value as Map<String, String>)
  }

}
