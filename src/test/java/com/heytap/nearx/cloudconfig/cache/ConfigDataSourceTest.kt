/*
 * These tests check the config data source of CloudConfig: loading signed configs from assets,
 * requesting newer ones from the stub server, publishing states through the result handler, and
 * throttling checks. SignedConfigs installs the test key and the server host. Each asset or server
 * entry is signed with that key, and an entry signed with a fresh key stands for a bad signature.
 * Types 1, 2 and 3 are a SQLite database, a compressed single file and a zip bundle, so the tests
 * inspect each cached path by reading a row, reading the text or listing a directory.
 */
package com.heytap.nearx.cloudconfig.cache

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.SignedConfigs
import com.heytap.nearx.cloudconfig.adapter.Area
import com.heytap.nearx.cloudconfig.adapter.LocalConfig
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigSnapshot
import com.heytap.nearx.cloudconfig.bean.compress
import com.heytap.nearx.cloudconfig.bundle
import com.heytap.nearx.cloudconfig.cache.filecache.TimeIntervalChecker
import com.heytap.nearx.cloudconfig.configDb
import com.heytap.nearx.cloudconfig.newKey
import com.heytap.nearx.net.CloudHttpClient
import com.heytap.nearx.net.HttpRequest
import com.heytap.nearx.net.HttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.CloudConfigServer.Entry
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigDataSourceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val configs = SignedConfigs()
    private val server = configs.server
    private lateinit var cc: CloudConfig
    /**
     * These are getters, not stored values, because the third test replaces cc and they must then
     * follow the new instance.
     */
    private val source get() = cc.dataSource
    private val handler get() = cc.dataSource.resultHandler

    @Before
    fun setUp() {
        cc = CloudConfig(ctx, "1", Area.CN, ApiEnv.TEST)
    }

    @After
    fun tearDown() = configs.close()

    private fun db() = configDb(1, listOf("v"))

    private fun zip(item: String = "k1") = bundle(ConfigSnapshot("z"), item)

    private fun local(bytes: ByteArray) = object : LocalConfig { override fun data() = bytes }

    /**
     * Reads data1 of the first row, to check that a type 1 config landed as a readable database.
     */
    private fun row(path: String) = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
        .use { db -> db.rawQuery("SELECT data1 FROM CoreEntity", null).use { it.moveToFirst(); it.getString(0) } }

    /**
     * Collects the state of every result the handler publishes for the id from this point on, in
     * order.
     */
    private fun states(id: String) = mutableListOf<Int>().also { s -> handler.observe(id).subscribe { s += it.state } }

    @Test
    fun loadConfigsCachesEachSignedAssetByType() {
        // "f" comes in versions 2 and 1, and "bad" is signed with a key other than the test key.
        val assets = listOf(configs.signed("d", 2, 1, db()), configs.signed("f", 2, 2, compress("two".toByteArray())),
            configs.signed("f", 1, 2, compress("one".toByteArray())), configs.signed("z", 1, 3, zip()),
            configs.signed("bad", 1, 2, compress(byteArrayOf(1)), newKey().private))
        var loaded: List<ConfigInfo> = emptyList()
        // The callback gets the loaded list and a publish action; the test runs publish so the
        // handler's traces fill in.
        source.loadConfigs(ctx, assets.map(::local), mutableListOf("d")) { list, publish -> loaded = list; publish() }

        // ConfigInfo takes id, type, then version; only the newer "f" stays, and "bad" is left
        // out.
        assertEquals(setOf(ConfigInfo("d", 1, 2), ConfigInfo("f", 2, 2), ConfigInfo("z", 3, 1)), loaded.toSet())
        assertEquals("v", row(handler.trace("d").configPath))
        assertEquals("two", File(handler.trace("f").configPath).readText())
        assertEquals(setOf("TapManifest", "k1"), File(handler.trace("z").configPath).list()!!.toSet())
        // A config that fails its signature is never traced, so its version reads -1.
        assertEquals(-1, handler.trace("bad").configVersion)
    }

    @Test
    fun checkUpdateAndRequestConfigsDownloadNewerItems() {
        server.put(Entry("d", 3, 1, configs.signed("d", 3, 1, db())))
        server.put(Entry("f", 1, 2, configs.signed("f", 1, 2, compress("new".toByteArray()))))
        server.put(Entry("z", 2, 3, configs.signed("z", 2, 3, zip())))
        val seen = states("d")
        // With no local "d", the check sends version 0, downloads version 3 and publishes state 0.
        cc.checkUpdate(ctx, "d", true)
        assertEquals(listOf(0), seen)
        assertEquals("v", row(handler.trace("d").configPath))

        handler.traceConfigIds(listOf("f", "z"))
        // Only traced ids go into the request, so "untracked" is dropped, and "d" is now sent at
        // version 3.
        assertTrue(source.requestConfigs(ctx, mutableListOf("d", "f", "z", "untracked")))
        assertEquals(listOf("1" to listOf("d" to 0), "1" to listOf("d" to 3, "f" to 0, "z" to 0)),
            server.requests.map { r -> r.productId to r.items.map { it.configId to it.version } })
        assertEquals("new", File(handler.trace("f").configPath).readText())
        assertEquals(2, handler.trace("z").configVersion)

        val absent = states("absent")
        // The check for an id the server lacks still sends the request but publishes no state.
        cc.checkUpdate(ctx, "absent", false)
        assertEquals(emptyList<Int>(), absent)
        // drop(2) skips the two requests made earlier in this test.
        assertEquals(listOf("absent"), server.requests.drop(2).flatMap { r -> r.items.map { it.configId } })
    }

    @Test
    fun failuresReportTheirCodeAndChangeNothing() {
        server.put(Entry("f", 1, 2, configs.signed("f", 1, 2, compress(byteArrayOf(1)), newKey().private)))
        handler.traceConfigIds(listOf("f", "g"))
        val f = states("f")
        val g = states("g")
        // The "/none" path makes the stub answer 404, which is published as the state.
        System.setProperty("cloudconfig.host", server.host + "/none")
        assertFalse(source.requestConfigs(ctx, mutableListOf("f")))
        System.clearProperty("cloudconfig.host")
        // With the host property cleared the request fails before reaching the stub and publishes
        // -1.
        assertFalse(source.requestConfigs(ctx, mutableListOf("f")))
        System.setProperty("cloudconfig.host", server.host)
        // The download arrives, so the call returns true, but the entry signed with a foreign key
        // publishes -101 and caches nothing.
        assertTrue(source.requestConfigs(ctx, mutableListOf("f")))
        assertEquals(listOf(404, -1, -101), f)
        assertEquals(-1, handler.trace("f").configVersion)

        // Every traced id gets state -4, including "g", which was never requested.
        source.failUselessConfigs()
        assertEquals(listOf(404, -1, -101, -4), f)
        assertEquals(listOf(-4), g)

        cc = CloudConfig(ctx, "1", Area.CN, ApiEnv.TEST)
        // A client answering 200 with two bytes that do not decode, registered on a fresh
        // CloudConfig.
        cc.regComponent(CloudHttpClient::class.java, object : CloudHttpClient() {
            override fun execute(request: HttpRequest) = HttpResponse(200, "OK", emptyMap(), byteArrayOf(1, 2))
        })
        handler.traceConfigIds(listOf("f"))
        val undecodable = states("f")
        assertTrue(source.requestConfigs(ctx, mutableListOf("f")))
        // The call still returns true but publishes no state for "f".
        assertEquals(emptyList<Int>(), undecodable)
    }

    @Test
    fun badBundlesFailAndChecksAreThrottled() {
        // The bundle holds an entry named "../k1".
        server.put(Entry("z", 1, 3, configs.signed("z", 1, 3, zip("../k1"))))
        handler.traceConfigIds(listOf("z"))
        val z = states("z")
        assertTrue(source.requestConfigs(ctx, mutableListOf("z")))
        // That bundle is refused with state -1.
        assertEquals(listOf(-1), z)

        val a = states("a")
        cc.checkUpdate(ctx, "a", false)
        cc.checkUpdate(ctx, "a", false)
        // The second check of "a" publishes no second state.
        assertEquals(listOf(-4), a)
        server.put(Entry("f", 1, 2, configs.signed("f", 1, 2, compress(byteArrayOf(1)))))
        cc.checkUpdate(ctx, "f", true)
        server.put(Entry("f", 2, 2, configs.signed("f", 2, 2, compress(byteArrayOf(2)))))
        // Swaps in a checker built with 0 before the second check of "f".
        TimeIntervalChecker.intance.set(TimeIntervalChecker(0))
        cc.checkUpdate(ctx, "f", true)
        assertEquals(1, handler.trace("f").configVersion)
        // "f" keeps version 1 even though the server now serves version 2, and three requests
        // reach the server across this test.
        assertEquals(3, server.requests.size)
    }
}
