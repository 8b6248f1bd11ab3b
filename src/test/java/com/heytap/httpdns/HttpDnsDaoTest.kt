/*
 * Robolectric tests of HttpDnsDao storage. The first test writes through every update method,
 * drops the singleton and checks that a new DAO reads the same rows back. The second checks how
 * each table replaces and deletes rows. info builds an IpInfo for host h, carrier c, ttl 60,
 * weight 3 and unit set u, on port 0 unless another port is given.
 */
package com.heytap.httpdns

import com.heytap.common.bean.DnsType
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import okhttp3.httpdns.IpInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpDnsDaoTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val http = DnsType.TYPE_HTTP
    private fun info(ip: String, type: DnsType = http, port: Int = 0) =
        IpInfo(host = "h", dnsType = type.value, ttl = 60, carrier = "c", ip = ip, port = port, weight = 3, dnUnitSet = "u")

    @Before
    fun setUp() = resetDnsSingletons()

    @After
    fun tearDown() = resetDnsSingletons()

    @Test
    fun everyCallRoundTripsAndAFreshDaoReadsItBack() {
        var dao = HttpDnsDao.getOrCreate(ctx)
        dao.updateDnUnitSet(DomainUnitEntity("u1", 5, "h", "a1", "g"))
        dao.updateWhiteDomainList(listOf(DomainWhiteEntity("w1")))
        dao.addWhiteList(listOf(DomainWhiteEntity("w2")))
        dao.updateServerHostList("p", "c", listOf(ServerHostInfo("p", "s1")))
        // One HTTP row and one all-network row, both on port 0.
        dao.insertOrReplaceIpInfo(listOf(info(ip(2)), info(ip(3), DnsType.TYPE_HTTP_ALLNET)))
        // Stores ip(4) on port 443 as the HTTP address of h under carrier c.
        dao.updateAddressInfo(AddressInfo("h", http.value, "c").apply { ipList += info(ip(4), port = 443) })
        // markFailed(1, 7, "x") is expected back as failCount 1, failTime 7 and failMsg x.
        ip(4).let { failed -> dao.updateIpInfo(listOf(info(failed, port = 443).apply { markFailed(1, 7, "x") })) }

        // Closing and dropping the singleton makes the reads below go through a new DAO.
        resetDnsSingletons()
        dao = HttpDnsDao.getOrCreate(ctx)
        assertEquals(listOf(DomainUnitEntity("u1", 5, "h", "a1", "g")), dao.getDnUnitSet("h"))
        assertEquals(setOf("w1", "w2"), dao.getWhiteDomainList().map { it.host }.toSet())
        // The first argument of ServerHostInfo is the host it is queried by, the second its url;
        // carrier c is stored with the entry.
        assertEquals(listOf("s1" to "c"), dao.queryServerListByHost("p")!!.map { it.url to it.carrier })
        assertEquals(listOf("s1"), dao.queryServerHostList()!!.map { it.url })
        // All-network rows are grouped under host and carrier joined, here "hc".
        assertEquals(listOf(ip(3)), dao.queryIpInfoMapByType(DnsType.TYPE_HTTP_ALLNET)["hc"]!!.map { it.ip })
        val address = dao.queryAddressInfo("h", http, "c")!!
        // updateAddressInfo replaced the type's IPs: ip(2) is gone
        val stored = address.ipList.single()
        assertEquals(listOf(ip(4), 443, "u", 3, 1, 7L, "x"), stored.run { listOf(ip, port, dnUnitSet, weight, failCount, failTime, failMsg) })
        // queryIpInfoList returns the same IPs as the address read.
        assertEquals(address.ipList.map { it.ip }, dao.queryIpInfoList("h", http, "c")!!.map { it.ip })
    }

    @Test
    fun deleteRulesFollowTheComments() {
        val dao = HttpDnsDao.getOrCreate(ctx)
        fun units() = dao.getDnUnitSet("h").map { it.dnUnitSet }.toSet()
        dao.updateDnUnitSet(DomainUnitEntity("u1", 0, "h", "a1"))
        dao.updateDnUnitSet(DomainUnitEntity("u2", 0, "h", "a2"))
        dao.updateDnUnitSet(DomainUnitEntity("u3", 0, "h", "a2"))
        assertEquals(setOf("u1", "u3"), units()) // an aug replaces only its own row
        // Removes only the row of h whose aug is a1.
        dao.clearDnUnitSet("h", "a1")
        assertEquals(setOf("u3"), units())
        dao.updateDnUnitSet(DomainUnitEntity("u4", 0, "h", " "))
        assertEquals(setOf("u4"), units()) // a blank aug replaces every row of the host

        dao.updateWhiteDomainList(listOf(DomainWhiteEntity("a"), DomainWhiteEntity("b")))
        dao.addWhiteList(listOf(DomainWhiteEntity("b"), DomainWhiteEntity("c")))
        // addWhiteList merges, keeping b once; updateWhiteDomainList then replaces the whole list
        // with d.
        assertEquals(listOf("a", "b", "c"), dao.getWhiteDomainList().map { it.host }.sorted())
        dao.updateWhiteDomainList(listOf(DomainWhiteEntity("d")))
        assertEquals(listOf("d"), dao.getWhiteDomainList().map { it.host })

        dao.updateServerHostList("p", "c", listOf(ServerHostInfo("p", "s1"), ServerHostInfo("p", "s2")))
        dao.updateServerHostList("p", null, listOf(ServerHostInfo("p", "s3")))
        // Replacing the list of p drops both earlier rows whatever their carrier, and a null
        // carrier is stored as empty.
        assertEquals(listOf("s3" to ""), dao.queryServerListByHost("p")!!.map { it.url to it.carrier })

        dao.insertOrReplaceIpInfo(listOf(info(ip(2)), info(ip(3)), info(ip(4), DnsType.TYPE_HTTP_ALLNET)))
        dao.insertOrReplaceIpInfo(listOf(info(ip(5))))
        // Inserting ip(5) alone replaced both HTTP rows of h, while the all-network row ip(4) is
        // kept.
        assertEquals(listOf(ip(5)), dao.queryIpInfoList("h", http, "c")!!.map { it.ip })
        assertEquals(listOf(ip(4)), dao.queryIpInfoMapByType(DnsType.TYPE_HTTP_ALLNET)["hc"]!!.map { it.ip })
        // an update must match all six key columns: another port changes nothing
        dao.updateIpInfo(listOf(info(ip(5), port = 80).apply { markFailed(1, 1, "x") }))
        assertEquals(0, dao.queryIpInfoList("h", http, "c")!!.single().failCount)
    }
}
