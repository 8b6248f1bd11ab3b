/*
 * Chooses a CallAdapter for cloud-config queries whose entity type is HostInfo, given directly, as
 * a List element or inside an Observable, and fills in missing hosts before handing results to
 * ConfigCallAdapter.query. query stamps each queried HostInfo with source 1. When the query
 * matched nothing, or a HostInfo has an area code but no host, downgradeHost builds a host by
 * inserting the lowercased area code after the first label of the areaHost query parameter. That
 * host is kept only when the network is available and a DNS lookup of it returns an address.
 */
package com.heytap.nearx.cloudconfig.converter

import android.net.Uri
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.HostInfo
import com.heytap.nearx.cloudconfig.adapter.CallAdapter
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.subscribe.Observable
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress

/**
 * @ClassName DynamicAreaHost
 * @Description
 * 动态域名：动态、多域名场景
 * 查询结果中缺少域名时，根据节点名称前缀和 query 到的国家码，使用“xxx-mcc”的形式降级拼接域名。
 */
internal class DynamicAreaHost<T, R>(
        cloudConfig: CloudConfig,
        returnType: Type,
        entityType: Type,
        observable: Boolean
) : ConfigCallAdapter<T, R>(cloudConfig, returnType, entityType, observable) {
    private val logger = cloudConfig.logger
    /**
     * This pattern must match the whole areaHost string, because it is used with matches and not
     * find: an optional scheme, at least two dot-separated labels, then an optional tail.
     */
    private val hostPattern = Regex("((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?")
    private val nativePattern = Regex("[0-9a-zA-Z]([-.\\\\w]*[0-9a-zA-Z])*(:(0-9)*)*")

    companion object {
        @JvmStatic
        val factory: CallAdapter.Factory = object : CallAdapter.Factory() {
            override fun createAdapter(
                type: Type,
                annotations: Array<Annotation>,
                cloudConfig: CloudConfig
            ): CallAdapter<*, *>? {
                val rawType = TypeUtils.getRawType(type)
                // A HostInfo or List<HostInfo> return type gives a non-observable adapter whose
                // entity type is the raw return class; an Observable of either gives an observable
                // adapter; any other type yields null.
                return when {
                    resolveEntityType(type, rawType) == HostInfo::class.java -> DynamicAreaHost<Any?, Any>(cloudConfig, type, rawType, false)

                    type is ParameterizedType -> {
                        val responseType = TypeUtils.getParameterUpperBound(0, type)
                        val rawObservableType = TypeUtils.getRawType(responseType)
                        when {
                            rawType == Observable::class.java && resolveEntityType(responseType, rawObservableType) == HostInfo::class.java ->
                                DynamicAreaHost<Any?, Any>(cloudConfig, type, rawObservableType, true)
                            else -> null
                        }
                    }
                    else -> null
                }
            }

            /**
             * 解析返回所需的实体类型
             */
            fun resolveEntityType(returnType: Type, entityType: Type): Type {
                return when (entityType) {
                    // For List<X> the element's raw class is returned, so List<HostInfo> resolves
                    // to HostInfo; any other type is returned unchanged.
                    List::class.java -> TypeUtils.getRawType(TypeUtils.getParameterUpperBound(0, returnType as ParameterizedType))
                    else -> entityType
                }
            }
        }
    }

    override fun <ResultT, ReturnT> query(queryParams: QueryParams, result: List<ResultT>?): ReturnT? {
        val defaultValue: Any? = queryParams.getDefaultValue()
        val extParams = queryParams.getQueryMap()
        // A missing config_code becomes an empty string; it is only used as a log tag.
        val configCode = extParams["config_code"]?.toString() ?: ""
        val countryCode = extParams["countryCode"]?.toString()
        val areaHost = extParams["areaHost"]?.toString()

        // Only the first element of the pair, the default value's country code, is read below; it
        // is used when the query map has no countryCode.
        val defaultCountryCodeStr = (defaultValue as? HostInfo)?.let {
            it.getCountryCode().orEmpty() to it.getHost()
        } ?: ("" to "")

        val resultFix: List<Any?>?
        // 根据query匹配结果为空和客户端返回的结果非空，状况区分不同情况
        if (result == null || result.isEmpty()) {
            logWarning("①>> 未查询到匹配的国家码和对应域名", configCode)
            // The fixed result can stay null or empty here, for example with no network or no
            // usable areaHost, and is passed on to super.query as it is.
            resultFix = downgradeHost(configCode, countryCode ?: defaultCountryCodeStr.first, areaHost)
        } else {
            resultFix = result.map { item ->
                if (item is HostInfo) {
                    // Every HostInfo from the query is stamped with source 1 before any rewrite;
                    // items that are not HostInfo pass through untouched.
                    item.setSource(1)
                    if (item.getHost().isNullOrEmpty() && item.getAreaCode().isNotEmpty()) {
                        // A HostInfo with no host but with an area code is replaced by the
                        // rewritten host; when the rewrite yields an empty list or null, the item
                        // is left as it was.
                        return@map downgradeHost(configCode, item.getAreaCode(), areaHost)?.firstOrNull() ?: item
                    }
                }
                return@map item
            }
            logWarning("①>> 查询匹配的国家码和对应域名为： $result", configCode)
        }
        return super.query<Any?, ReturnT>(queryParams, resultFix)
    }

    /**
     * 使用“前缀-mcc”的形式拼接 areaHost 中的域名：
     * - 能解析到地址时，返回使用拼接后域名的 HostInfo；
     * - 无可用网络、areaHost 不是合法域名或拼接后的域名解析失败时，返回空列表；
     * - 无法从 areaHost 取得域名时，返回 null。
     */
    private fun downgradeHost(configCode: String, area: String, areaHost: String?): List<T>? {
        // The network is checked before any parsing, so without network even a valid areaHost
        // yields an empty list and no DNS lookup is made.
        if (!cloudConfig.isNetworkAvailable()) {
            logWarning("②>> 降级拼接域名失败，无可用网络", configCode)
            return emptyList()
        }

        areaHost?.takeIf { it.isNotEmpty() }?.takeIf { it.matches(hostPattern) }?.let { nativeAndArea ->
            // A URL gives its host; the pattern alone would match its scheme.
            var domain = Uri.parse(nativeAndArea).host
                ?: nativePattern.find(nativeAndArea)?.groupValues?.get(0)
                ?: return null
            val domainPrefix = domain.split('.')[0]
            domain = domain.replaceFirst(domainPrefix, "$domainPrefix-${area.lowercase()}")
            val addresses: Array<InetAddress> = try {
                // This call blocks until resolution finishes; any exception, such as an unknown
                // host, is treated as no addresses.
                InetAddress.getAllByName(domain)
            } catch (e: Exception) {
                emptyArray()
            }
            if (addresses.isNotEmpty()) {
                logWarning("②>> 使用域名降级策略, 尝试拼接域名: $domain", configCode)
                // The same prefix substitution is applied to the host in the full areaHost, so
                // scheme, port and path are kept in the returned URL.
                val url = nativeAndArea.replaceFirst("$domainPrefix.", "$domainPrefix-${area.lowercase()}.")

                return listOf(HostInfo(area, url, area, 2)) as List<T>
            } else {
                logWarning("②>> 降级拼接域名失败，未知的域名: $domain", configCode)
                return listOf()
            }

        }
            ?: logWarning("②>> 降级拼接域名失败，未知的域名: $areaHost", configCode)
        // This line is reached only when areaHost is null, empty or does not match hostPattern,
        // because every path inside let returns.
        return listOf()
    }

    private fun logWarning(msg: String, configCode: String?) {
        logger.logW("DynamicAreaHost[$configCode]", msg)
    }
}
