/*
 * Turns a call on a configuration interface method into a configuration query. The factory reads
 * the method's declared return type and works out the entity type, and whether the result is
 * wrapped in an Observable. adapt then builds a QueryParams from the config code, three types and
 * the arguments run through the parameter handlers. It hands these to a QueryProvider with this
 * adapter as executor, and query passes the work on to the default executor.
 */
package com.heytap.nearx.cloudconfig.converter

import base.common.util.CommonUtils
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.CallAdapter
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.subscribe.Observable
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class ConfigCallAdapter<T, R>(
  @JvmField
  val cloudConfig: CloudConfig,
  @JvmField
  val returnType: Type,
  @JvmField
  val entityType: Type,
  @JvmField
  val isObservable: Boolean
) : CallAdapter<T, R>, QueryExecutor {

  companion object {
    @JvmField
    val FACTORY: CallAdapter.Factory = object : CallAdapter.Factory() {
      override fun createAdapter(
        returnType: Type,
        annotations: Array<Annotation>,
        cloudConfig: CloudConfig
      ): CallAdapter<*, *>? {
        // The raw type drops type arguments, so Observable<List<Foo>> yields Observable.
        val rawType = TypeUtils.getRawType(returnType)
        // An Observable return type takes its type argument as the entity type
        return if (rawType == Observable::class.java) {
          if (returnType !is ParameterizedType) {
            throw IllegalStateException(
              "Observable return type must be parameterized as Observable<Foo> or Observable<? extends Foo>"
            )
          }
          // For Observable<? extends Foo> this gives Foo, and for Observable<List<Foo>> it gives
          // List; responseType later unwraps the list element.
          val entityType = TypeUtils.getRawType(TypeUtils.getParameterUpperBound(0, returnType))
          ConfigCallAdapter<Any?, Any?>(cloudConfig, returnType, entityType, true)
        } else ConfigCallAdapter<Any?, Any>(cloudConfig, returnType, rawType, false)
      }
    }
    val factory: CallAdapter.Factory
      /**
       * The getter is static for Java callers and returns the same FACTORY instance.
       */
      @JvmStatic get() = FACTORY
  }

  override fun adapt(configId: String?, params: MethodParams, args: Array<out Any?>): R? {
    // An explicit configId takes precedence over the config code carried by the method.
    val configCode = configId ?: params.configCode()
    // The order here is fixed: the declared return type, then the entity type, then the element
    // type.
    val types = CommonUtils.asList(arrayOf(returnType, entityType, responseType()))
    val qs = QueryParams(configCode, types = types)
    params.paramHandlers()?.let {
      // Handlers and arguments are matched by position, one handler (or null) per parameter.
      var index = 0
      // A null handler skips its argument
      it.forEach { ph ->
        ph?.let {
          // args[index] must exist for each handler, so there can be no more handlers than
          // arguments.
          it.handle(qs, args[index])
        }
        index++
      }
    }
    // This runs after the handlers have filled qs.
    qs.put("config_code", qs.configCode())
    @Suppress("UNCHECKED_CAST")
    return QueryProvider.create(cloudConfig, configId ?: params.configCode(), isObservable).execute(qs, this) as R?
  }

  override fun <ResultT, ReturnT> query(queryParams: QueryParams, list: List<ResultT>?): ReturnT? {
    return QueryExecutor.defaultExecutor().query(queryParams, list)
  }

  // For list results, resolves the element type, unwrapping the Observable when present
  open fun responseType(): Type {
    var responseType = entityType
    if (entityType == List::class.java) {
      // For List<Foo> this bound is Foo. For Observable<List<Foo>> it is List<Foo>, and the next
      // step reduces that to Foo. This step requires a parameterized return type.
      responseType = TypeUtils.getParameterUpperBound(0, returnType as ParameterizedType)
      if (isObservable) {
        responseType = TypeUtils.getParameterUpperBound(0, responseType as ParameterizedType)
      }
      responseType = TypeUtils.getRawType(responseType)
    }
    return responseType
  }

}
