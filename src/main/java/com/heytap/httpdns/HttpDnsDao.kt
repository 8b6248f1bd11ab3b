/*
 * Stores HTTP DNS data in one TapDatabase: server host lists, domain unit entries, white-list
 * domains, per-host IP records and address records. getOrCreate hands out one process-wide
 * instance, and the database is built lazily on first use. Reads use QueryParam with bound
 * selection arguments. Most writes run inside doTransaction callbacks that delete the rows for a
 * key and then insert the new ones, with values quoted into the SQL through escapeSql. Every
 * data-access method catches Exception and only logs a warning, so callers get null, an empty
 * result or an unchanged table instead of an error.
 */
package com.heytap.httpdns

import android.content.ContentValues
import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.util.clearEmpty
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import okhttp3.httpdns.IpInfo

/**
 * 转义单引号，用于拼接到 SQL 字符串字面量中
 */
private fun Any?.escapeSql(): String = toString().replace("'", "''")

/**
 * Only getOrCreate can build it, so dbSuffix and logger are fixed by whichever call creates the
 * single instance.
 */
class HttpDnsDao private constructor(val context: Context, private val logger: Logger?, private var dbSuffix: String?) {
    // A null or empty suffix gives "net_okhttp_v3.db", and a suffix "abc" gives
    // "net_okhttp_v3_abc.db", so instances with different suffixes never share a file.
    private val dbName: String by lazy {
        if (dbSuffix.isNullOrEmpty()) {
            "net_okhttp_v3.db"
        } else {
            "net_okhttp_v3_${dbSuffix}.db"
        }
    }

    // It is built on the first access to database from any method, with schema version 1 and one
    // entity class per table that the queries below read or write.
    val database: TapDatabase by lazy {
        TapDatabase(
            context,
            DbConfig(
                dbName, 1,
                arrayOf(
                    DomainUnitEntity::class.java,
                    DomainWhiteEntity::class.java,
                    ServerHostInfo::class.java,
                    IpInfo::class.java,
                    DomainUnitEntity::class.java,
                    AddressInfo::class.java
                )
            )
        )
    }

    /**
     * 查询 serverhost 列表
     */
    fun queryServerHostList(): List<ServerHostInfo>? {
        // It stays null when the query throws, so null can mean either a failure or whatever query
        // returned.
        var ret: List<ServerHostInfo>? = null
        try {
            ret = database.query(QueryParam(), ServerHostInfo::class.java)
        } catch (e: Exception) {
            logger?.warn(TAG, "queryServerHostList sqlite error")
        }
        return ret
    }

    /**
     * 根据 host 查询 DomainUnitEntity 列表
     */
    fun getDnUnitSet(host: String): List<DomainUnitEntity> {
        // Both a failed query and a null query result give an empty list, so callers never see
        // null here.
        var ret: List<DomainUnitEntity> = listOf()
        try {
            ret = database.query(QueryParam(selection = "host = ?", selectionArgs = arrayOf(host)), DomainUnitEntity::class.java)
                ?: listOf()
        } catch (e: Exception) {
            logger?.warn(TAG, "getDnUnitSet sqlite error")
        }
        return ret
    }

    // Returns every white-list row, or an empty list on error or when query returns null.
    fun getWhiteDomainList(): List<DomainWhiteEntity> {
        var ret: List<DomainWhiteEntity> = listOf()
        try {
            ret = database.query(QueryParam(), DomainWhiteEntity::class.java) ?: listOf()
        } catch (e: Exception) {
            logger?.warn(TAG, "getWhiteDomainList sqlite error")
        }
        return ret
    }

    // It matches on presetHost only, so rows saved for any carrier under that preset host all come
    // back together.
    fun queryServerListByHost(host: String): List<ServerHostInfo>? {
        var ret: List<ServerHostInfo>? = null
        try {
            ret = database.query(
                QueryParam(selection = "presetHost = ?", selectionArgs = arrayOf(host)),
                ServerHostInfo::class.java
            )
        } catch (e: Exception) {
            logger?.warn(TAG, "queryServerListByHost sqlite error")
        }
        return ret
    }

    /**
     * 更新Whitelist
     */
    fun updateWhiteDomainList(dnList: List<DomainWhiteEntity>) {
        try {
            // The whole list replaces the table's contents inside one transaction; see
            // WhiteListReplaceTransaction.
            database.doTransaction(WhiteListReplaceTransaction(dnList))
        } catch (e: Exception) {
            logger?.warn(TAG, "updateWhiteDomainList sqlite error")
        }
    }


    /**
     * 根据host地址和请求类型以及网络标识去查找对应的IP列表
     * @param host host
     * @param dnsType dns类型
     * @param carrier 运营商
     * @return IP列表
     */
    fun queryIpInfoList(host: String, dnsType: DnsType, carrier: String): List<IpInfo>? {
        // All three columns must match, so a carrier string that differs from the stored one finds
        // nothing; dnsType is compared through its value() number as text.
        var ret: List<IpInfo>? = null
        try {
            ret = database.query(
                QueryParam(
                    selection = "host = ? AND dnsType = ? AND carrier = ?",
                    selectionArgs = arrayOf(host, dnsType.value().toString(), carrier)
                ), IpInfo::class.java
            )
        } catch (e: Exception) {
            logger?.warn(TAG, "queryIpInfoList sqlite error")
        }
        return ret
    }


    /**
     * 根据 dns类型 去查找该类型下对应的所有host的IP列表
     * @param dnsType dns类型
     * @return 此类型下所有host的IP列表
     */
    fun queryIpInfoMapByType(dnsType: DnsType): Map<String, List<IpInfo>> {
        // On error or a null query result the map stays empty rather than partly filled.
        var ret: Map<String, List<IpInfo>> = emptyMap()
        try {
            val query = database.query(
                QueryParam(selection = "dnsType = ?", selectionArgs = arrayOf(dnsType.value().toString())),
                IpInfo::class.java
            )
            query?.let { queryResult ->
                val map = mutableMapOf<String, MutableList<IpInfo>>()
                queryResult.forEach {
                    // The key is host and carrier joined with no separator, for example host
                    // "a.com" and carrier "cm" give "a.comcm"; rows are grouped by it in query
                    // order.
                    val key = "${it.host}${it.carrier}"
                    var result = map[key]
                    if (result == null) {
                        result = mutableListOf()
                        map.put(key, result)
                    }
                    result.add(it)
                }
                ret = map
            }
        } catch (e: Exception) {
            logger?.warn(TAG, "queryIpInfoByType sqlite error")
        }
        return ret
    }

    fun addWhiteList(dnList: List<DomainWhiteEntity>) {
        try {
            // Unlike updateWhiteDomainList, this keeps existing rows and only adds or replaces by
            // conflict.
            database.doTransaction(WhiteListInsertTransaction(dnList))
        } catch (e: Exception) {
            logger?.warn(TAG, "addWhiteList sqlite error")
        }
    }

    fun updateAddressInfo(addressInfo: AddressInfo) {
        try {
            // The address row and its IP rows are rewritten together in one transaction; see
            // AddressInfoUpdateTransaction.
            database.doTransaction(AddressInfoUpdateTransaction(addressInfo))
        } catch (e: Exception) {
            logger?.warn(TAG, "updateAddressInfos sqlite error")
        }
    }

    fun updateDnUnitSet(setInfo: DomainUnitEntity) {
        try {
            val host = setInfo.host
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // When aug is empty after clearEmpty, every entry for the host is removed,
                    // otherwise only the entry with that aug, so entries for other aug values
                    // survive.
                    val del = if (setInfo.aug.clearEmpty().isEmpty()) {
                        db.delete(
                            "host = '${host.escapeSql()}'",
                            DomainUnitEntity::class.java
                        )
                    } else {
                        db.delete(
                            "host='${host.escapeSql()}' and aug='${setInfo.aug.escapeSql()}'",
                            DomainUnitEntity::class.java
                        )
                    }
                    // The insert runs after the delete inside the same transaction, so readers of
                    // the host see either the old entry or the new one.
                    val insertRet = db.insert(listOf(setInfo), ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    logger?.debug(TAG, "updateDnUnitSet del $setInfo: $del and insertRet:${insertRet?.getOrNull(0)}")
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn(TAG, "updateDnUnitSet sqlite error")
        }
    }

    fun clearDnUnitSet(host: String, aug: String) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Same rule as updateDnUnitSet: an empty aug removes all entries for the host,
                    // otherwise only the matching aug; nothing is inserted.
                    val del = if (aug.clearEmpty().isEmpty()) {
                        db.delete("host = '${host.escapeSql()}'", DomainUnitEntity::class.java)
                    } else {
                        db.delete("host='${host.escapeSql()}' and aug='${aug.escapeSql()}'", DomainUnitEntity::class.java)
                    }

                    logger?.debug(TAG, "updateDnUnitSet del $host: $del")

                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn(TAG, "clearDnUnitSet sqlite error")
        }
    }

    fun insertOrReplaceIpInfo(ipList: List<IpInfo>) {
        try {
            // Stored IPs for each host, carrier and dnsType in the list are replaced by exactly
            // the given ones; see IpInfoReplaceTransaction.
            database.doTransaction(IpInfoReplaceTransaction(ipList))
        } catch (e: Exception) {
            logger?.warn(TAG, "insertOrReplaceIpInfo sqlite error")
        }
    }

    fun updateIpInfo(ipList: List<IpInfo>) {
        try {
            database.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Only the three failure fields are written; each row is matched on all six
                    // key columns, so an entry whose ip, port or dn_unit_set changed updates
                    // nothing.
                    ipList.forEach {
                        val contentValues = ContentValues()
                        contentValues.put("failCount", it.failCount)
                        contentValues.put("failTime", it.failTime)
                        contentValues.put("failMsg", it.failMsg)
                        val result = db.update(
                            contentValues,
                            "host = '${it.host.escapeSql()}' AND carrier = '${it.carrier.escapeSql()}' AND dnsType = '${it.dnsType}' AND ip = '${it.ip.escapeSql()}' AND port = '${it.port}' AND dn_unit_set = '${it.dnUnitSet.escapeSql()}'",
                            IpInfo::class.java
                        )
                        // The number of rows the update reports is logged for every entry.
                        logger?.warn(TAG, "updateIpInfo $it result $result")
                    }
                    return true
                }
            })
        } catch (e: Exception) {
            logger?.warn(TAG, "updateIpInfo sqlite error")
        }
    }

    fun updateServerHostList(presetHost: String, carrier: String?, list: List<ServerHostInfo>) {
        try {
            // carrier is applied to every item before insert, overwriting the carrier each
            // ServerHostInfo carried.
            database.doTransaction(ServerHostListUpdateTransaction(presetHost, list, carrier))
        } catch (e: Exception) {
            logger?.warn(TAG, "updateServerHostList sqlite error")
        }
    }

    fun queryAddressInfo(host: String, dnsType: DnsType, carrier: String): AddressInfo? {
        var addressInfo: AddressInfo? = null

        try {
            val queryResult = database.query(
                QueryParam(
                    selection = "host = ? AND dnsType = ? AND carrier = ?",
                    selectionArgs = arrayOf(host, dnsType.value().toString(), carrier)
                ), AddressInfo::class.java
            )?.firstOrNull()
            // It runs even when no address row exists, and returns null on its own errors instead
            // of throwing.
            val newIpList = queryIpInfoList(host, dnsType, carrier)
            // With no address row the result is null even if IP rows exist. With a row, its ipList
            // is replaced only when the IP query returned a list, so a null IP result leaves the
            // stored list in place.
            if (queryResult != null) {
                val ipInfoList = queryResult.ipList
                if (newIpList != null) {
                    ipInfoList.clear()
                    ipInfoList.addAll(newIpList)
                }
            }
            addressInfo = queryResult
        } catch (e: Exception) {
            logger?.warn(TAG, "queryAddressInfoList sqlite error")
        }

        return addressInfo
    }

    companion object {
        private const val TAG = "HttpDnsDao"

        @Volatile
        private var instance: HttpDnsDao? = null

        /**
         * 返回DAO实例
         */
        fun getOrCreate(
            context: Context,
            logger: Logger? = null,
            dbSuffix: String? = "",
            appIdSuffix: String = ""
        ): HttpDnsDao {
            // Double-checked locking on the class with a volatile field: only the first call
            // builds the instance, and later calls return it whatever arguments they pass.
            if (instance == null) {
                synchronized(HttpDnsDao::class.java) {
                    if (instance == null) {
                        instance = HttpDnsDao(context, logger, dbSuffix)
                    }
                }
            }
            return instance!!
        }
    }

    private class IpInfoReplaceTransaction(private val list: List<IpInfo>) : IDbTransactionCallback {
        override fun onTransaction(db: ITapDatabase): Boolean {
            list.forEach {
                db.delete(
                    "host = '${it.host.escapeSql()}' AND " + "carrier = '${it
                        .carrier.escapeSql()}' AND" + " dnsType = '${it.dnsType}'",
                    IpInfo::class.java
                )
            }
            db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            return true
        }
    }

    // The address row and the IP rows are keyed on the same host, carrier and dnsType triple.
    // Deleting both before inserting leaves info.ipList as the only IP rows for that key, which
    // queryAddressInfo later reads back.
    private class AddressInfoUpdateTransaction(private val info: AddressInfo) : IDbTransactionCallback {
        override fun onTransaction(db: ITapDatabase): Boolean {
            db.delete(
                "host = '${info.host.escapeSql()}' AND " + "carrier = '${info
                    .carrier.escapeSql()}' AND dnsType = '${info.dnsType}'",
                AddressInfo::class.java
            )
            db.insert(listOf(info), ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)

            db.delete(
                "host = '${info.host.escapeSql()}' AND carrier = '${info
                    .carrier.escapeSql()}' AND dnsType = '${info.dnsType}'",
                IpInfo::class.java
            )
            db.insert(info.ipList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            return true
        }
    }

    // All rows for presetHost are deleted whatever their carrier, then the list is inserted with
    // the carrier given to updateServerHostList.
    private class ServerHostListUpdateTransaction(
        private val presetHost: String,
        private val list: List<ServerHostInfo>,
        private val carrier: String?
    ) : IDbTransactionCallback {
        override fun onTransaction(db: ITapDatabase): Boolean {
            db.delete("presetHost = '${presetHost.escapeSql()}'", ServerHostInfo::class.java)
            list.forEach {
                // This changes the caller's objects, so their carrier field still holds the
                // cleared value after the call.
                it.carrier = carrier.clearEmpty()
            }
            db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            return true
        }
    }

    // The existing white-list rows are deleted first, so after the transaction the table holds
    // only this list.
    private class WhiteListReplaceTransaction(private val list: List<DomainWhiteEntity>) : IDbTransactionCallback {
        override fun onTransaction(db: ITapDatabase): Boolean {
            db.delete("", DomainWhiteEntity::class.java)
            db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            return true
        }
    }

    // Nothing is deleted, so rows missing from the list stay and rows that conflict are replaced.
    private class WhiteListInsertTransaction(private val list: List<DomainWhiteEntity>) : IDbTransactionCallback {
        override fun onTransaction(db: ITapDatabase): Boolean {
            db.insert(list, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            return true
        }
    }
}
