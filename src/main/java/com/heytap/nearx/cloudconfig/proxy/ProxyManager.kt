/*
 * Creates dynamic proxies for service interfaces and keeps the per-class and per-method state they
 * need. For CloudService types, createService returns the shared ApiEnvironment. For other
 * interfaces it returns a Proxy whose handler builds one CallAdapter per Method through
 * loadServiceMethod, caches it, and calls it with the configId captured at creation. A service's
 * (config id, version) pair is resolved once per class, from registerService, a registered parser
 * or the default parser, and then cached.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.CloudService
import com.heytap.nearx.cloudconfig.adapter.ConfigParser
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.converter.ApiEnvironment
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 代理类，缓存service method and args
 */
class ProxyManager(private val cloudConfigCtrl: CloudConfig) : ConfigParser {

    /**
     * Entries are never removed, so each method is parsed once for the life of this manager.
     */
    private val serviceMethodCache = ConcurrentHashMap<Method, CallAdapter<*>>()
    /**
     * Copy-on-write lets findAnnotationAdapter iterate while parsers are being added; registration
     * order decides which supporting parser wins.
     */
    private val annotationParsers = CopyOnWriteArrayList<AnnotationParser>()
    private val configParsers = ConcurrentHashMap<Class<*>, ConfigParser>()
    /**
     * Filled by registerService and by getServiceConfig; the first pair stored for a class is
     * kept.
     */
    private val configServiceCache = ConcurrentHashMap<Class<*>, Pair<String, Int>>()

    /**
     * Built on the first getApiEnv call, so every CloudService request gets the same instance.
     */
    private val apiEnvLazy = lazy { ApiEnvironment(cloudConfigCtrl, cloudConfigCtrl.logger) }

    fun getApiEnv(): ApiEnvironment {
        return apiEnvLazy.value
    }

    internal fun <H> findAnnotationAdapter(
        method: Method, index: Int, type: Type, annotations: Array<Annotation>,
        annotation: Annotation
    ): ParamHandler<H>? {
        // Only the first parser whose supports returns true is asked; if none matches, the result
        // is null.
        annotationParsers.firstOrNull { it.supports(annotation) }?.let {
            return it.parseParamHandler(cloudConfigCtrl, method, index, type, annotations, annotation)
        }
        return null
    }

    fun registerService(
        service: Class<*>,
        configId: String,
        configVersion: Int
    ) {
        // A second registration for the same class is only logged, and the stored pair stays
        // unchanged.
        if (!configServiceCache.containsKey(service)) {
            configServiceCache[service] = Pair(configId, configVersion)
        } else {
            cloudConfigCtrl.logger.d(
                "ProxyManager",
                "you have already registered $service, ${configServiceCache[service]}"
            )
        }
    }

    fun <T> createService(
        service: Class<T>,
        configId: String? = null,
        configVersion: Int = 1
    ): T {
        TypeUtils.validateServiceInterface(service)

        // Any interface assignable to CloudService skips the proxy and gets the ApiEnvironment
        // through an unchecked cast to T.
        return if (CloudService::class.java.isAssignableFrom(service)) {
            getApiEnv() as T
        } else {
            Proxy.newProxyInstance(
                service.classLoader,
                arrayOf<Class<*>>(service),
                object : InvocationHandler {
                    // Calls with no arguments get this shared empty array, so adapters always
                    // receive a non-null array.
                    private val noArgs = emptyArray<Any>()
                    @Throws(Throwable::class)
                    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
                        // If the method is a method from Object then defer to normal invocation.
                        return if (method.declaringClass == Any::class.java) {
                            // The call runs on the handler object itself, so equals, hashCode and
                            // toString reflect the handler, not the proxied service.
                            method.invoke(this, *(args ?: emptyArray()))
                        } else {
                            val serviceMethod = loadServiceMethod(method)
                            val callArgs = args ?: noArgs
                            // configId is the value given to createService and may be null.
                            serviceMethod.invoke(configId, callArgs)
                        }
                    }
                }) as T
        }
    }

    override fun getServiceConfig(service: Class<*>): Pair<String, Int> {
        // An explicit or already-resolved entry takes precedence. For example, after
        // registerService(S, "a", 2), this returns ("a", 2) without consulting any parser.
        if (configServiceCache.containsKey(service)) {
            return configServiceCache[service]!!
        }
        val parser = configParsers[service] ?: ConfigParser.defaultParser()
        val serviceConfig = parser.getServiceConfig(service)
        // Because the result is cached, a parser registered later for a class already queried has
        // no effect.
        configServiceCache[service] = serviceConfig
        return serviceConfig
    }

    fun registerParsers(
        configParser: ConfigParser?,
        apiEnv: ApiEnv,
        logger: Logger,
        vararg clazz: Class<*>
    ) {
        configParser?.let {
            // Each class whose custom config id is null or empty is reported, before any parser is
            // stored.
            clazz.forEach {
                val configCode = configParser.getServiceConfig(it).first
                if (configCode.isNullOrEmpty()) TypeUtils.reportError(
                    "custom configParser ${it.name} configCode must not be null or empty !!!",
                    apiEnv, logger
                )
            }
        }

        val target = ArrayList<Class<*>>()
        clazz.forEach {
            // A class that already has a parser keeps it; only new classes get this parser, or the
            // default one.
            if (!configParsers.containsKey(it)) {
                target.add(it)
            }
        }
        target.forEach {
            val p = configParser ?: ConfigParser.defaultParser()
            configParsers[it] = p
        }
    }

    fun addAnnotationParser(annotationParser: AnnotationParser) {
        if (!annotationParsers.contains(annotationParser)) {
            annotationParsers.add(annotationParser)
        }
    }

    /**
     * Synchronized so that concurrent first calls for one method build and cache a single adapter.
     */
    @Synchronized
    private fun loadServiceMethod(method: Method): CallAdapter<*> {
        var serviceMethod = serviceMethodCache[method]
        if (null == serviceMethod) {
            // Throws IllegalArgumentException for bad return types; in that case nothing is
            // cached, and the next call tries again.
            serviceMethod = CallAdapter.create<Any?>(cloudConfigCtrl, method)
            serviceMethodCache[method] = serviceMethod
        }
        return serviceMethod
    }
}
