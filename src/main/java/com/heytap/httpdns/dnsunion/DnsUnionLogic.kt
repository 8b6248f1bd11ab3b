/*
 * Resolves host names to IP lists by combining a cached DnUnitSet per host with a cached address
 * list per host and carrier, and refreshes both from the DNS unit server when they are missing or
 * stale. lookupHost is the entry point: it reads the DnUnitSet, asks buildIpList for matching
 * cached IPs and a refresh action, then runs refreshHost on the calling thread or on the device
 * executor. A refresh goes through refreshAddressInfo, which lets only one request per host key
 * run at a time. That request is made by requestIpList, and its results are stored by
 * saveDnUnitSet and mergeIpList in the managers' memory caches and in the database. Returned IP
 * lists pass through getCollectionIps, which puts IPv6 first and keeps only entries whose
 * InetAddress list could be built.
 */
package com.heytap.httpdns.dnsunion

import com.heytap.common.bean.DnsType
import com.heytap.common.util.IpSelector
import com.heytap.common.util.ipv4ToBytes
import com.heytap.common.util.isIpAddress
import com.heytap.common.util.isIpv4
import com.heytap.common.util.isIpv6
import com.heytap.common.util.sortIpList
import com.heytap.common.util.timeMillis
import com.heytap.common.util.toNotNull
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsEnvironment
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.DnsServerRequest
import com.heytap.httpdns.serverHost.ServerResponse
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList
import com.heytap.httpdns.env.HttpDnsConfig
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.dnsList.DnsListManager
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.ServerHostContext
import com.heytap.httpdns.serverHost.ServerConstants
import com.heytap.httpdns.HttpDnsDao
import com.heytap.httpdns.ListenerDispatcher

/**
 * Apart from inProgressHosts, no lookup state is kept here. Cached data lives in the two managers,
 * which are built from the same config, device resource and DAO, so the methods below read and
 * write the same memory caches. A null httpStatHelper turns statistics reporting off.
 */
class DnsUnionLogic(
    private val dnsEnv: DnsEnvironment,
    val dnsConfig: HttpDnsConfig,
    val deviceResource: DeviceResource,
    val databaseHelper: HttpDnsDao,
    private val dnsServiceClient: ServerHostContext,
    private val httpStatHelper: HttpStatHelper?
) {

    /**
     * DnUnitSet manager
     *
     */
    private val domainUnitManager =
        DomainUnitManager(dnsConfig, deviceResource, databaseHelper, httpStatHelper)

    /**
     * Dns list manager
     */
    private val dnsListManager = DnsListManager(dnsConfig, deviceResource, databaseHelper)

    /**
     * Resolved from deviceResource on first use.
     */
    private val logger by lazy { deviceResource.logger }

    /**
     * Keys of the hosts whose refresh is in progress
     */
    private val inProgressHosts = ConcurrentSkipListSet<String>()

    /**
     * Get the cached DnUnitSet of the host.
     *
     * @param host Host
     * @return DnUnitSet
     */
    fun getDnUnitSet(host: String): String? {
        // A null result is treated as a cache miss by lookupHost, which then refreshes
        // synchronously.
        return domainUnitManager.getDnUnitSet(host)
    }

    /**
     * Get the cached address info of the host
     *
     * @param host
     * @return address info with its IP list
     */
    fun getAddressInfo(host: String): AddressInfo? {
        return dnsListManager.getAddressInfo(host)
    }

    /**
     * Request the DnUnitSet and the IP list of the host from the server
     *
     * @param addressInfo host request info
     * @param notify true waits one second before the request
     * @param saveDnUnit sent to the server as refreshSet
     * @return DnUnitSet, IP list; null if a refresh of the host is in progress or the request failed
     */
    fun refreshAddressInfo(
        addressInfo: AddressInfo,
        notify: Boolean,
        saveDnUnit: Boolean
    ): Pair<String?, List<IpInfo>?>? {
        // The key is built from host and carrier. It is also the key under which mergeIpList
        // writes the merged list into the IP list memory cache.
        val hostKey = dnsListManager.getHostKey(
            addressInfo.host,
            addressInfo.carrier
        )

        // add returns false when another thread already holds this key. The call then returns null
        // at once and does not wait for that refresh.
        if (inProgressHosts.add(hostKey)) {
            try {
                val result =
                    requestIpList(addressInfo, notify, saveDnUnit)?.let {
                        val dnsUnit =
                            saveDnUnitSet(addressInfo, it.first)
                        // mergeIpList replaces addressInfo.ipList in place, so the caller's
                        // AddressInfo object holds the new list afterwards.
                        val ipInfoList =
                            mergeIpList(
                                hostKey,
                                addressInfo,
                                it.second
                            )

                        Pair(dnsUnit, ipInfoList)
                    }
                return result
            } finally {
                // The key is released once the request and merge finish or throw, so a later
                // lookup can refresh this host again.
                inProgressHosts.remove(hostKey)
            }
        } else {
            return null
        }
    }

    /**
     * Returns the DnUnitSet and the usable IPs for dnsIndex.host. On a DnUnitSet cache miss, or
     * when no cached IP is usable, the calling thread blocks on a server request.
     */
    fun lookupHost(
        dnsIndex: DnsIndex
    ): Pair<String, List<IpInfo>> {
        val dnsUnit = getDnUnitSet(
            dnsIndex.host
        )
        return if (dnsUnit != null) {
            logger.info(
                "DnsUnionLogic",
                "dns unit cache hit $this for ${dnsIndex.host}, start lookup from cache"
            )
            val fetchIpInfo =
                buildIpList(
                    dnsIndex,
                    dnsUnit
                )
            val action = fetchIpInfo.first
            var ipList = fetchIpInfo.second

            val afterLookup = fetchIpInfo.third
            // Action 0 is not matched, so the cached list is returned without any refresh.
            when (action) {
                1 -> {
                    logger.debug(
                        "DnsUnionLogic",
                        "ip list refresh now"
                    )
                    // The refresh runs synchronously, and then buildIpList runs again on the
                    // updated cache. If the refresh failed or was skipped because the host key was
                    // busy, this second build can still be empty.
                    refreshHost(
                        dnsIndex.host,
                        notify = false,
                        hostFirst = true,
                        saveDnUnit = true
                    )
                    ipList = buildIpList(
                        dnsIndex,
                        dnsUnit
                    ).second
                }
                2 -> {
                    logger.debug(
                        "DnsUnionLogic",
                        "ip list async refresh"
                    )

                    // The cached, expired list is returned right away. On the executor,
                    // afterLookup (the deferred database write of the pruned address info) runs
                    // first, then the request after a one-second sleep.
                    refreshHost(
                        dnsIndex.host,
                        notify = true,
                        hostFirst = false,
                        saveDnUnit = false,
                        actionBefore = afterLookup
                    )
                }
            }
            Pair(dnsUnit, ipList)
        } else {
            // No DnUnitSet is cached, so the refresh blocks with saveDnUnit = true, which is sent
            // as refreshSet.
            refreshHost(
                dnsIndex.host,
                notify = false,
                hostFirst = true,
                saveDnUnit = true
            )
            logger.info(
                "DnsUnionLogic",
                "pull dns unit and ip list sync"
            )
            // Falls back to an empty set when the refresh stored none. isIpUsable then accepts any
            // entry whose carrier and port match.
            val tmpDnsUnit = getDnUnitSet(
                dnsIndex.host
            ) ?: ""
            val ipList =
                buildIpList(
                    dnsIndex,
                    tmpDnsUnit
                ).second
            Pair(tmpDnsUnit, ipList)
        }
    }

    /**
     * Derives from the cached address info both the list to return and a refresh action. The
     * action is 0 when some usable IP is unexpired, 2 when usable IPs exist but all are expired,
     * and 1 when none is usable. The third element is a deferred database write, set only for
     * action 2. Example: A is valid and B is expired, both usable for port 443; the action is 0
     * and the list is [A, B] before getCollectionIps reorders it.
     */
    private fun buildIpList(
        dnsIndex: DnsIndex,
        dnsUnit: String?
    ): Triple<Int, List<IpInfo>, () -> Unit> {
        var action = 0 // 0 do nothing, 1 sync refresh, 2 async refresh
        val queryIpResult: MutableList<IpInfo> = mutableListOf()
        var afterLookup: () -> Unit = {}

        val tmpCarrier = deviceResource.deviceInfo.carrier

        val addressInfo = getAddressInfo(dnsIndex.host) ?: AddressInfo(
            dnsIndex.host,
            DnsType.TYPE_HTTP.value,
            tmpCarrier.toNotNull()
        )

        // A usable, unexpired latelyIp short-circuits with action 0 and a one-element list. That
        // list is returned as is, without the IPv6-first ordering and InetAddress resolution that
        // getCollectionIps applies on the other paths. The port defaults to 80 when dnsIndex has
        // none.
        addressInfo.latelyIp?.let { lately ->
            if (isIpUsable(lately, dnsIndex.port ?: 80, dnsUnit, tmpCarrier)
            ) {
                queryIpResult.add(lately)
                if (!lately.isExpire && queryIpResult.size > 0) {
                    logger.debug(
                        "DnsUnionLogic",
                        "late Ip cache hit :$queryIpResult"
                    )
                    return Triple(action, queryIpResult, afterLookup)
                }
            }
        }
        // Drops the expired latelyIp candidate so it does not stay at the head of the result.
        queryIpResult.clear()
        val toAddIpInfo: MutableList<IpInfo> = mutableListOf()
        addressInfo.ipList.forEach { ipInfo ->
            if (isIpUsable(ipInfo, 0, dnsUnit, tmpCarrier)) {
                val portCopy = IpInfo(
                    ipInfo.host,
                    ipInfo.dnsType,
                    ipInfo.ttl,
                    ipInfo.carrier,
                    ipInfo.ip,
                    dnsIndex.port ?: 80,
                    ipInfo.weight,
                    ipInfo.dnUnitSet,
                    ipInfo.failCount,
                    ipInfo.failTime,
                    ipInfo.failMsg,
                    ipInfo.expire,
                    ipInfo.inetAddress,
                    ipInfo.inetAddressList
                )
                toAddIpInfo.add(portCopy)
                // Duplicates are checked against the stored list only, not against the copies
                // collected in toAddIpInfo.
                addressInfo.ipList.forEach {
                    if (matchesIpInfo(
                            it,
                            portCopy.ip,
                            dnsIndex.port ?: 80,
                            dnsUnit,
                            tmpCarrier
                        )
                    ) {
                        toAddIpInfo.remove(portCopy)
                    }
                }
            }
        }
        // The copies are appended in place, written to the database and put in the memory cache,
        // so later lookups find the port-specific entries directly.
        if (toAddIpInfo.isNotEmpty()) {
            addressInfo.ipList.addAll(toAddIpInfo)
            databaseHelper.updateAddressInfo(addressInfo)
            val hostKey = dnsListManager.getHostKey(
                addressInfo.host,
                addressInfo.carrier
            )
            dnsListManager.cacheHolder.memoryCache
                .put(hostKey, listOf(addressInfo))
        }

        // Candidates must not have failed recently, and must match the requested port and carrier
        // and have a compatible DnUnitSet. The copies just added are included.
        val allMatches =
            addressInfo.ipList.filter { ip ->
                isIpUsable(ip, dnsIndex.port ?: 80, dnsUnit, tmpCarrier)
            }

        val validMatches = allMatches.filter { !it.isExpire }
        val polledIp = when {
            validMatches.isNotEmpty() -> {
                // 有效IP池有值匹配取出
                IpSelector.select(validMatches) ?: validMatches.first()
            }

            allMatches.isEmpty() -> {
                // 有效IP池无值，且无匹配 IP
                null
            }

            else -> {
                // 有效IP池无值：历史备用 IP 池匹配，轮询取出
                IpSelector.select(allMatches) ?: allMatches.first()
            }
        }

        if (polledIp != null) {
            // 有效ip轮询放在首部
            queryIpResult.add(polledIp)

            // 可用ip放在轮询ip之后，不包括轮询ip
            allMatches.forEach {
                if (polledIp != it) {
                    queryIpResult.add(it)
                }
            }
        }

        // Only expired usable IPs exist. They are still returned, but action 2 asks the caller for
        // an asynchronous refresh.
        if (queryIpResult.isNotEmpty() && validMatches.isEmpty()) {
            // 先返回，缓存结果，异步刷新
            action = 2
            logger.debug(
                "DnsUnionLogic",
                "all match ip expire:${allMatches}"
            )
            // 移除已过期的 IP
            val removeList = mutableListOf<IpInfo>()
            // Prunes every entry whose expire time has passed, including entries that did not
            // match, from the shared AddressInfo. The memory cache is updated now, while the
            // database write waits for afterLookup.
            for (ipInfo in addressInfo.ipList) {
                if (ipInfo.expire < timeMillis()) {
                    removeList.add(ipInfo)
                }
            }

            addressInfo.ipList.removeAll(removeList)
            val hostKey = dnsListManager.getHostKey(
                addressInfo.host,
                addressInfo.carrier
            )
            dnsListManager.cacheHolder.memoryCache
                .put(hostKey, listOf(addressInfo))
            afterLookup = { databaseHelper.updateAddressInfo(addressInfo) }
        }

        if (queryIpResult.isNotEmpty()) {
            logger.debug(
                "DnsUnionLogic",
                "ip list cache hit :ip info $queryIpResult"
            )

            // Can shrink the list, because entries whose InetAddress list could not be built are
            // dropped. ipList can therefore be empty even though queryIpResult was not, and the
            // action stays as computed.
            val ipList = getCollectionIps(queryIpResult)
            if (ipList.isEmpty()) {
                logger.debug(
                    "DnsUnionLogic",
                    "cname list can not be explained"
                )
            }

            return Triple(action, ipList, afterLookup)
        } else {
            logger.debug(
                "DnsUnionLogic",
                "ip list cache not hit"
            )

            // Nothing usable is cached, so the caller must refresh synchronously before it has any
            // IP.
            action = 1
            return Triple(action, emptyList(), afterLookup)
        }
    }

    /**
     * Uses the cached AddressInfo for the host, or a new one for the device's current carrier.
     */
    fun refreshHost(
        host: String,
        notify: Boolean,
        hostFirst: Boolean,
        saveDnUnit: Boolean,
        actionBefore: () -> Unit = {}
    ): Boolean {
        return refreshHost(
            getOrCreateAddressInfo(host),
            notify,
            hostFirst,
            saveDnUnit,
            actionBefore
        )
    }

    /**
     * Delegates to domainUnitManager and returns its result unchanged.
     */
    fun updateDnUnitSet(
        host: String,
        dnUnitSet: String,
        ttl: Long,
        type: String,
        force: Boolean
    ): Boolean {
        return domainUnitManager.updateDnUnitSet(host, dnUnitSet, ttl, type, force)
    }

    /**
     * With hostFirst, actionBefore and then the lookup run on the calling thread. The return value
     * is true only if a non-null DnUnitSet and a non-empty IP list came back. Otherwise both run
     * on deviceResource.executor in the same order, and false is returned at once whatever the
     * outcome.
     */
    fun refreshHost(
        addressInfo: AddressInfo,
        notify: Boolean,
        hostFirst: Boolean,
        saveDnUnit: Boolean,
        actionBefore: () -> Unit = {}
    ): Boolean {
        val dnsLookup: () -> Boolean = {
            refreshAddressInfo(
                addressInfo,
                notify,
                saveDnUnit
            )?.let {
                // Also false when refreshAddressInfo returned null because another refresh held
                // the host key.
                it.first != null && !it.second.isNullOrEmpty()
            } ?: false
        }
        return if (hostFirst) {
            actionBefore()
            dnsLookup()
        } else {
            deviceResource.executor.execute(
                RunBoth(actionBefore, dnsLookup)
            )
            false
        }
    }

    /**
     * A new AddressInfo is not cached here. It is stored only when mergeIpList receives a
     * non-empty list for it.
     */
    private fun getOrCreateAddressInfo(host: String): AddressInfo {
        val carrierName = deviceResource.deviceInfo.carrier
        var addressInfo = getAddressInfo(host)
        if (addressInfo == null) {
            addressInfo = AddressInfo(
                host,
                DnsType.TYPE_HTTP.value,
                carrierName.toNotNull()
            )
        }
        return addressInfo
    }

    /**
     * Sends one request to the DnUnit URL with the host, region, adg, current set, refreshSet and
     * optional aug. The parsed pair is returned as sendRequest yields it. A null response, a null
     * body or a body of only blank lines produces null.
     */
    private fun requestIpList(
        requestAddressInfo: AddressInfo,
        notify: Boolean,
        saveDnUnit: Boolean
    ): Pair<DomainUnitEntity, List<IpInfo>>? {
        val tmpCarrier =
            deviceResource.deviceInfo.carrier
        // Blocks the current thread for one second. The asynchronous path sets notify and runs on
        // the executor.
        if (notify) {
            Thread.sleep(1000)
        }
        val host = requestAddressInfo.host
        val dnUrl = ServerConstants.Api.dnUnitUrl()
        val requestCall = DnsServerRequest<Pair<DomainUnitEntity, List<IpInfo>>?>(
            dnUrl,
            true
        )
        // Accepts only results that have an entity and at least one IP.
        requestCall.setResultChecker { result ->
            result?.first != null && !result.second.isNullOrEmpty()
        }
        // The response message is reported as the msg field for both success and failure
        // statistics.
        val parsedCall = requestCall.setParser { response: ServerResponse? ->
            if (response != null && response.isSuccess) {
                reportSuccess(
                    dnUrl,
                    requestAddressInfo.host,
                    response.message
                )
            } else {
                reportFailure(
                    dnUrl,
                    requestAddressInfo.host,
                    response?.message
                )
            }

            response?.body?.let { body ->
                val lines = body.lines()
                // A body with no non-blank line gives null here, which falls through to the
                // warning and the null return below.
                val result = if (lines.filter { item -> item.isNotBlank() }.isEmpty()) {
                    logger.debug(
                        "DnsUnionLogic",
                        "body is empty"
                    )
                    null
                } else {
                    // the first line is the DnUnitSet, the rest are IP lines
                    val dnsUnitEntity = createDomainUnit(
                        requestAddressInfo.host, lines[0]
                    )
                    // Each line after the first goes to parseIpInfo, and lines that parse to null
                    // are dropped. A blank first line still becomes the DnUnitSet, and
                    // saveDnUnitSet then clears the stored set.
                    val newIpList = lines.filterIndexed { index, _ -> index > 0 }
                        .mapNotNull {
                            parseIpInfo(
                                host,
                                tmpCarrier.toNotNull(),
                                it,
                                dnsUnitEntity.dnUnitSet
                            )
                        }

                    // When unit sets are disabled, every parsed IP is tagged with the default set
                    // instead of the server's set passed to parseIpInfo.
                    val ipInfoList = newIpList.map { ipInfo ->
                        if (!dnsConfig.unitSetEnabled) {
                            ipInfo.dnUnitSet = DomainUnitManager.defaultDnUnitSet()
                        }
                        ipInfo
                    }
                    Pair(dnsUnitEntity, ipInfoList)
                }
                if (result != null) {
                    return@setParser result
                }
            }
            logger.warn(
                "DnsUnionLogic",
                "response is empty"
            )
            null
        }

        parsedCall.addParam(
            "dn", host.toNotNull()
        )
        parsedCall.addParam("region", dnsEnv.region)
        parsedCall.addParam("adg", deviceResource.deviceInfo.adg)
        // falls back to the default DnUnitSet when none is cached
        parsedCall.addParam(
            "set",
            if (!domainUnitManager.getDnUnitSet(host.toNotNull()).isNullOrEmpty()) {
                domainUnitManager.getDnUnitSet(host.toNotNull()).toString()
            } else {
                DomainUnitManager.defaultDnUnitSet()
            }
        )

        // Carries saveDnUnit as the text "true" or "false".
        parsedCall.addParam(
            "refreshSet", saveDnUnit.toString()
        )
        val aug =
            dnsConfig.aug
        // aug is sent only when non-empty, while the statistics report it in every case.
        if (aug.isNotEmpty()) {
            parsedCall.addParam("aug", aug)
        }

        return dnsServiceClient.sendRequest(parsedCall)
    }

    /**
     * Does nothing when httpStatHelper is null. Otherwise it reports a success with the current
     * region, adg and aug.
     */
    private fun reportSuccess(
        dnUrl: String,
        host: String,
        msg: String?
    ) {
        httpStatHelper?.reportHttpDns(
            true,
            dnUrl,
            host,
            dnsEnv.region,
            deviceResource.deviceInfo.adg,
            dnsConfig.aug,
            msg
        )
    }

    /**
     * Same as reportSuccess but reports a failure. Here msg is null when there was no response.
     */
    private fun reportFailure(
        dnUrl: String,
        host: String,
        msg: String?
    ) {
        httpStatHelper?.reportHttpDns(
            false,
            dnUrl,
            host,
            dnsEnv.region,
            deviceResource.deviceInfo.adg,
            dnsConfig.aug,
            msg
        )
    }

    /**
     * Only the hostname branch of resolveInetAddress returns true, so IP literals never end the
     * search. Entries after the first resolved hostname are left unresolved, and getCollectionIps
     * then drops them.
     */
    private fun resolveAllInetAddresses(list: List<IpInfo>?) {
        if (list == null) {
            return
        }

        // stops at the first entry that resolveInetAddress reports as resolved
        list.find {
            resolveInetAddress(it)
        }
    }

    /**
     * Fills ipInfo.inetAddress and ipInfo.inetAddressList. It returns true only when a non-literal
     * value resolves through getAllByName; IP literals return false even when they succeed. An
     * UnknownHostException is logged and also gives false.
     */
    private fun resolveInetAddress(ipInfo: IpInfo): Boolean {
        try {
            val inetAddressList: CopyOnWriteArrayList<InetAddress> = when {
                isIpv4(ipInfo.ip) -> {
                    // getByAddress builds the address from raw bytes, labelled with ipInfo.host,
                    // without a DNS query.
                    val inetAddress = InetAddress.getByAddress(ipInfo.host, ipv4ToBytes(ipInfo.ip))
                    if (ipInfo.inetAddress == null) {
                        ipInfo.inetAddress = inetAddress
                    }
                    // An existing list is kept. Returning early skips the assignment after the
                    // when.
                    if (ipInfo.inetAddressList != null) return false
                    CopyOnWriteArrayList(listOf(inetAddress))
                }

                // This branch covers other IP literals (IPv6), parsed with no network lookup. An
                // existing inetAddress or inetAddressList is kept.
                isIpAddress(ipInfo.ip) -> {
                    val inetAddress: InetAddress = InetAddress.getByName(ipInfo.ip)
                    if (ipInfo.inetAddress == null) {
                        ipInfo.inetAddress = inetAddress
                    }
                    if (ipInfo.inetAddressList != null) return false
                    CopyOnWriteArrayList(listOf(inetAddress))
                }

                else -> {
                    // A value that is not an IP literal goes through system name resolution, which
                    // can block on the network. An empty array leaves both fields unset.
                    val allByName = InetAddress.getAllByName(ipInfo.ip)
                    val inetAddressList = when (allByName.size) {
                        0 -> emptyList()
                        1 -> listOf(allByName[0])
                        else -> allByName.toList()
                    }
                    if (inetAddressList.isNotEmpty()) {
                        ipInfo.inetAddress = inetAddressList.first()
                        ipInfo.inetAddressList = CopyOnWriteArrayList(inetAddressList)
                        return true
                    }
                    return false
                }
            }
            // Reached only from the two literal branches, and only when no list existed yet.
            ipInfo.inetAddressList = inetAddressList
        } catch (exception: UnknownHostException) {
            logger.error(
                "DnsUnionLogic",
                "create inetAddress fail ${ipInfo.ip}"
            )
        }
        return false
    }

    /**
     * Wraps the server's first line with 0L as the second argument and the current aug and adg.
     */
    private fun createDomainUnit(
        host: String,
        dnUnit: String
    ): DomainUnitEntity {
        logger.info(
            "DnsUnionLogic",
            "requestDnUnitSetThread success. host:$host, dnUnitSet:$dnUnit"
        )

        return DomainUnitEntity(
            dnUnit,
            0L,
            host,
            dnsConfig.aug,
            deviceResource.deviceInfo.adg
        )
    }

    /**
     * Replaces the host's DnUnitSet in memory and in the database. A blank set clears the database
     * record for the host and aug. Returns the set, or null when the entity is null or the set is
     * blank, which makes refreshHost report failure.
     */
    private fun saveDnUnitSet(
        requestAddressInfo: AddressInfo,
        domainUnitEntity: DomainUnitEntity?
    ): String? {
        domainUnitEntity?.let {
            val hostCacheKey =
                domainUnitManager.getHostKey(requestAddressInfo.host)

            // Removing first means a blank set leaves no old entry behind in memory.
            domainUnitManager.cacheHolder.memoryCache.remove(hostCacheKey)

            if (it.dnUnitSet.isNotBlank()) {
                domainUnitManager.cacheHolder.memoryCache.put(
                    hostCacheKey,
                    listOf(it)
                )
            }

            if (it.dnUnitSet.isBlank()) {
                databaseHelper.clearDnUnitSet(
                    requestAddressInfo.host,
                    dnsConfig.aug
                )
            } else {
                databaseHelper.updateDnUnitSet(it)
            }
        }

        return if (domainUnitEntity != null && !domainUnitEntity.dnUnitSet.isNullOrBlank()) {
            domainUnitEntity.dnUnitSet
        } else {
            null
        }
    }

    private fun mergeIpList(
        hostKey: String,
        requestAddressInfo: AddressInfo,
        ipList: List<IpInfo>?
    ): List<IpInfo>? {
        // A null or empty input is returned as is, and the caches are left untouched.
        if (ipList.isNullOrEmpty()) {
            return ipList
        }

        val failIpList: MutableList<IpInfo> = ArrayList()
        val ipListCache = dnsListManager.cacheHolder.memoryCache
        val oldAddressInfo =
            ipListCache.get(hostKey).firstOrNull()

        oldAddressInfo?.ipList?.forEach { ipInfo ->
            if (ipInfo.isFailedRecently()) {
                ipList.forEach {
                    if (it.ip == ipInfo.ip) {
                        ipInfo.expire = it.expire
                        ipInfo.weight = it.weight
                        failIpList.add(ipInfo)
                    }
                }
            }
        }

        val newIpList: MutableList<IpInfo> =
            ipList.toMutableList()
        newIpList.addAll(failIpList)

        // Mutates the caller's AddressInfo in place. Clearing latelyIp stops buildIpList from
        // short-circuiting with an address from the previous list.
        requestAddressInfo.ipList.clear()
        requestAddressInfo.ipList.addAll(newIpList)
        requestAddressInfo.latelyIp = null
        ipListCache.put(
            hostKey,
            listOf(requestAddressInfo)
        )
        databaseHelper.updateAddressInfo(requestAddressInfo)

        logger.debug(
            "DnsUnionLogic",
            "notify ${requestAddressInfo.host} ip list change to client for evict the connection "
        )

        // Listeners receive only the server's ips. Failed entries appended from the old list are
        // not included.
        ListenerDispatcher.onHostIpsChanged(
            requestAddressInfo.host,
            ipList.map(IpInfo::ip)
        )

        return requestAddressInfo.ipList
    }

    /**
     * Example: [v4 a, v6 x, v4 b] becomes x followed by sortIpList([a, b]), then it is resolved
     * and filtered. When the IP that buildIpList placed first is not IPv6, any IPv6 entries come
     * before it.
     */
    private fun getCollectionIps(ipInfoList: List<IpInfo>): List<IpInfo> {
        if (ipInfoList.isEmpty()) {
            return ipInfoList
        }

        val ipV6List: MutableList<IpInfo> = mutableListOf()
        ipInfoList.forEach {
            if (isIpv6(it.ip)) {
                ipV6List.add(it)
            }
        }

        val collectionIpAddressInfo = mutableListOf<IpInfo>()
        collectionIpAddressInfo.addAll(ipV6List)
        val ipV6NoneList = ipInfoList.filterNot { isIpv6(it.ip) }
        collectionIpAddressInfo.addAll(sortIpList(ipV6NoneList.toMutableList()))
        resolveAllInetAddresses(collectionIpAddressInfo)
        val mutableList = mutableListOf<IpInfo>()
        collectionIpAddressInfo.forEach { ipInfo ->
            ipInfo.inetAddressList?.takeIf {
                it.isNotEmpty()
            }?.let {
                mutableList.add(ipInfo)
            }
        }

        return mutableList
    }

    private fun parseIpInfo(
        host: String,
        carrier: String,
        ipStr: String,
        dnUnitSet: String?
    ): IpInfo? {
        if (ipStr.isEmpty()) {
            logger.debug(
                "DnsUnionLogic",
                "parseIpInfo empty line."
            )
            return null
        }

        // Trims spaces and control characters at both ends. A line of only spaces ends up with no
        // fields and returns null.
        val ipStrTrimmed = ipStr.trim { it <= ' ' }
        val params = ipStrTrimmed.split(",".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()

        if (params.isEmpty()) {
            return null
        }

        if (params.size < 5) {
            if (params[0].isEmpty()) {
                return null
            }
            return IpInfo(
                host = host,
                dnsType = DnsType.TYPE_HTTP.value,
                ttl = 3600L,
                carrier = carrier,
                ip = params[0]
            )
        }
        // A ttl or weight that is not numeric throws, is logged, and the line yields null.
        try {
            val ttl = params[1].toLong()
            val weight = params[2].toInt()
            val ipInfo =
                IpInfo(
                    host = host,
                    dnsType = DnsType.TYPE_HTTP.value,
                    ttl = ttl,
                    carrier = carrier,
                    ip = params[0],
                    weight = weight,
                    dnUnitSet = dnUnitSet
                )
            logger.debug(
                "DnsUnionLogic",
                "parseIpInfo--line:$ipStr, info:$ipInfo"
            )
            return ipInfo
        } catch (throwable: Throwable) {

            logger.error(
                "DnsUnionLogic",
                "parseIpInfo--Exception:",
                throwable
            )
        }

        return null
    }

    /**
     * Same rules as isIpUsable, except that the ip is compared in place of the recent-failure
     * check.
     */
    private fun matchesIpInfo(
        ipInfo: IpInfo,
        ip: String,
        port: Int,
        dnUnitSet: String?,
        carrier: String?
    ): Boolean {
        val ipMatched = ip == ipInfo.ip
        val portMatched = port == ipInfo.port
        val carrierMatched = ipInfo.carrier.equals(carrier.toNotNull(), ignoreCase = true)

        return if (ipMatched && portMatched && carrierMatched) {
            // A null or empty requested set, or a blank set on the entry, matches any set.
            // Otherwise the sets are compared ignoring case.
            if (dnUnitSet.isNullOrEmpty() || ipInfo.dnUnitSet.isNullOrBlank()) {
                // compatible
                true
            } else {
                ipInfo.dnUnitSet.toNotNull().equals(
                    dnUnitSet,
                    ignoreCase = true
                )
            }
        } else {
            false
        }
    }

    /**
     * The port must match exactly, so a port of 0 selects only entries stored with port 0. A null
     * carrier is converted by toNotNull before the case-insensitive comparison.
     */
    private fun isIpUsable(
        ipInfo: IpInfo,
        port: Int,
        dnUnitSet: String?,
        carrier: String?
    ): Boolean {
        // not failed within the last 30 minutes
        val ipStatus = !ipInfo.isFailedRecently(IpInfo.FAIL_WINDOW_MS)
        val portStatus = port == ipInfo.port
        val carrierStatus = ipInfo.carrier.equals(
            carrier.toNotNull(),
            ignoreCase = true
        )
        return if (ipStatus && portStatus && carrierStatus) {
            if (dnUnitSet.isNullOrEmpty() || ipInfo.dnUnitSet.isNullOrBlank()) {
                // compatible
                true
            } else {
                ipInfo.dnUnitSet.toNotNull().equals(
                    dnUnitSet, ignoreCase = true
                )
            }
        } else {
            false
        }
    }

    /**
     * Runs on the executor for asynchronous refreshes, actionBefore first. The result of dnsLookup
     * is discarded.
     */
    private class RunBoth(
        private val actionBefore: () -> Unit,
        private val dnsLookup: () -> Boolean
    ) : Runnable {
        override fun run() {
            actionBefore()
            dnsLookup()
        }
    }
}
