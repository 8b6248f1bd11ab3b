/*
 * These tests check services created by ProxyManager, whose methods answer from cached configs. A
 * query method reads rows of a type 1 database, a method returning ConfigSnapshot reads a type 3
 * bundle, and a method returning HostInfo reads host rows. `load` caches version 1 of a config
 * from a signed asset, and `update` serves version 2 from the stub server and requests it. This
 * lets the tests check what is delivered again after a change.
 */
package com.heytap.nearx.cloudconfig.proxy

import android.net.ConnectivityManager
import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.HostInfo
import com.heytap.nearx.cloudconfig.SignedConfigs
import com.heytap.nearx.cloudconfig.adapter.Area
import com.heytap.nearx.cloudconfig.adapter.LocalConfig
import com.heytap.nearx.cloudconfig.adapter.Logger
import com.heytap.nearx.cloudconfig.anotation.Default
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.anotation.Query
import com.heytap.nearx.cloudconfig.anotation.QueryLike
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigSnapshot
import com.heytap.nearx.cloudconfig.bundle
import com.heytap.nearx.cloudconfig.configDb
import com.heytap.nearx.cloudconfig.converter.ConfigFileProvider
import com.heytap.nearx.cloudconfig.subscribe.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.CloudConfigServer.Entry
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServiceQueryTest {
    /**
     * The FieldIndex values 1 to 3 map onto the three columns data1 to data3 that `db` creates.
     */
    class Item { @FieldIndex(1) var name: String? = null; @FieldIndex(2) var count = 0; @FieldIndex(3) var on = false }

    interface Items {
        fun byName(@Query("name") name: String): Item?
        fun named(tag: String, @Query("name") name: String): Item?
        fun like(@QueryLike("name") part: String): List<Item>
        fun both(@QueryLike("name") part: String, @Query("count") count: Int): List<Item>
        fun all(): List<Item>
        fun nameOf(@Query("data2") count: Int): String
        fun number(@Query("data1") v: String, @Default d: Int): Int
        fun watch(@QueryLike("name") part: String): Observable<List<Item>>
    }

    interface Files { fun files(): ConfigSnapshot }

    interface Empty { fun files(): ConfigSnapshot }

    interface Hosts { fun hosts(@Query("countryCode") cc: String, @Query("areaHost") areaHost: String): List<HostInfo> }

    private val ctx = RuntimeEnvironment.getApplication()
    private val configs = SignedConfigs()
    private lateinit var cc: CloudConfig
    /**
     * A getter, so it always reads the handler of the current cc.
     */
    private val handler get() = cc.dataSource.resultHandler

    @Before
    fun setUp() {
        cc = CloudConfig(ctx, "1", Area.CN, ApiEnv.TEST)
    }

    @After
    fun tearDown() = configs.close()

    private fun db(vararg rows: List<String?>) = configDb(3, *rows)

    /**
     * The manifest lists keys k1 and k2, and the bundle carries k1.txt and k2.txt.
     */
    private fun zip() = bundle(ConfigSnapshot("Files", 1, listOf(ConfigItem(key = "k1"), ConfigItem(key = "k2"))), "k1.txt", "k2.txt")

    /**
     * The empty list of ids and the callback that only publishes are enough to trace the loaded
     * config.
     */
    private fun load(id: String, type: Int, body: ByteArray) = cc.dataSource.loadConfigs(ctx,
        listOf(object : LocalConfig { override fun data() = configs.signed(id, 1, type, body) }), mutableListOf()) { _, publish -> publish() }

    private fun update(id: String, type: Int, body: ByteArray) {
        configs.server.put(Entry(id, 2, type, configs.signed(id, 2, type, body)))
        // Returns true once the version 2 entry has been fetched.
        assertTrue(cc.dataSource.requestConfigs(ctx, mutableListOf(id)))
    }

    @Test
    fun methodsGiveMatchingRowsConvertedByReturnType() {
        // Row values are stored as text: name, count, then on.
        load("Items", 1, db(listOf("apple", "3", null), listOf("apricot", "5", "true"), listOf("12", "1", "x")))
        val s = cc.proxyManager.createService(Items::class.java)
        val apricot = s.byName("apricot")!!
        // The text "5" and "true" are converted to the field types Int and Boolean.
        assertEquals(listOf<Any?>("apricot", 5, true), listOf(apricot.name, apricot.count, apricot.on))
        assertNull(s.byName("pear"))
        // The parameter without an annotation plays no part in the query.
        assertEquals("apricot", s.named("pear", "apricot")?.name)
        // QueryLike matches part of a name, so "12" is left out.
        assertEquals(listOf("apple", "apricot"), s.like("ap").map { it.name })
        assertEquals(listOf("12"), s.both("ap", 1).map { it.name })
        // A null or non-boolean value in the third column reads as false.
        assertEquals(listOf(false, true, false), s.all().map { it.on })
        // The query is on column data2 = 5, and a String return gives the first column of the
        // matching row.
        assertEquals("apricot", s.nameOf(5))
        // An Int return converts the first column, and with no match the @Default argument is
        // returned.
        assertEquals(listOf(12, -1), listOf(s.number("12", -1), s.number("pear", -1)))
    }

    @Test
    fun observableDeliversAgainWhenNewerVersionIsCached() {
        load("Items", 1, db(listOf("apple", "3", null)))
        val got = mutableListOf<List<String?>>()
        cc.proxyManager.createService(Items::class.java).watch("ap").subscribe { got += it.map { i -> i.name } }
        update("Items", 1, db(listOf("apple", "3", null), listOf("plum", "1", null), listOf("papaya", "2", null)))
        // The first list comes from version 1; after version 2 is cached the filter runs again,
        // and "plum" does not match "ap".
        assertEquals(listOf(listOf("apple"), listOf("apple", "papaya")), got)
    }

    @Test
    fun fileConfigGivesItsSnapshotAndTellsItsListener() {
        load("Files", 3, zip())
        val dir = handler.trace("Files").configPath
        val items = cc.proxyManager.createService(Files::class.java).files().configItems
        // Each manifest item's file path points under the directory the bundle was unpacked into.
        assertEquals(listOf("k1.txt", "k2.txt").map { File(dir, it).path }, items.map { it.filePath })

        // The provider comes from the default factory for the traced Files config and is driven by
        // hand through log.
        val provider = Logger.getDefaultFactory().create(ctx, handler.trace("Files")) as ConfigFileProvider
        val heard = mutableListOf<String>()
        provider.setFileListener { _, d -> heard += d.path }
        // Each result published for Files is passed on to the provider, which calls the listener
        // with the new directory.
        handler.observe("Files").subscribe { provider.log(it.configId, it.configVersion, it.configPath) }
        update("Files", 3, zip())
        // Version 2 is unpacked into a new directory, and that directory is the only one the
        // listener hears.
        assertTrue(handler.trace("Files").configPath != dir)
        assertEquals(listOf(File(handler.trace("Files").configPath).path), heard)

        load("Empty", 3, bundle(ConfigSnapshot(), "k1.txt"))
        // An empty manifest gives an empty snapshot, even though the bundle carries a file.
        assertEquals(ConfigSnapshot(), cc.proxyManager.createService(Empty::class.java).files())
    }

    @Test
    fun hostsComeFromTheConfigOrAnEmptyList() {
        // Each row holds a country code, a host and a third field.
        load("Hosts", 1, db(listOf("CN", "https://cn.example.com", "CN"), listOf("IN", "https://in.example.com", "IN"), listOf("DE", "", "DE")))
        val s = cc.proxyManager.createService(Hosts::class.java)
        val cn = s.hosts("CN", "https://api.example.com").single()
        // The matching row comes back with source 1.
        assertEquals(listOf<Any?>("CN", "https://cn.example.com", 1), listOf(cn.countryCode, cn.host, cn.source))
        assertTrue(cc.isNetworkAvailable())
        // With no matching row and an areaHost of "no host", the list is empty.
        assertEquals(emptyList<HostInfo>(), s.hosts("FR", "no host"))
        // A row with an empty host is still returned as it is.
        assertEquals("", s.hosts("DE", "no host").single().host)
        // Shadowing the active network as null makes the query give an empty list, even for a real
        // areaHost.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(emptyList<HostInfo>(), s.hosts("FR", "https://api.example.com"))
    }
}
