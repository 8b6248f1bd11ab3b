/*
 * These tests check how ConfigStore names config files and keeps versions, per condition string,
 * for two stores that share product "p".
 */
package com.heytap.nearx.cloudconfig.cache

import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Only the condition string varies; the other constructor arguments are the same for every
     * store.
     */
    private fun store(conditions: String) = ConfigStore(ctx, ApiEnv.RELEASE, "p", "", conditions, null, false)

    /**
     * Creates real content at the store's path: a database for type 1, a directory holding one
     * file for type 3, and a plain file otherwise.
     */
    private fun file(s: ConfigStore, id: String, v: Int, type: Int) = File(s.getFilePath(id, v, type)).apply {
        if (type == 1) ctx.openOrCreateDatabase(name, 0, null).close()
        else if (type == 3) File(this, "item").apply { parentFile!!.mkdirs() }.writeText("x")
        else writeText("x")
    }

    @Test
    fun storeKeepsNewestVersionsAndDropsOtherConditions() {
        val a = store("a")
        val b = store("b")
        // Type 1 paths lie in the app's database directory.
        assertEquals(ctx.getDatabasePath(File(a.getFilePath("d", 1, 1)).name).path, a.getFilePath("d", 1, 1))
        // Types 2 and 3 map to the same path for the same id and version.
        assertEquals(File(a.getFilePath("f", 1, 2)), File(a.getFilePath("f", 1, 3)))
        // An extra argument is appended after an underscore.
        assertTrue(a.getFilePath("f", 1, 0, "end").endsWith("_end"))

        a.saveConfigVersion("f", 2)
        a.markConfigDone("f", 2)
        assertEquals(2, a.getConfigVersion("f"))
        assertTrue(a.hasConfigFlag("f", 2))
        // The done flag is set only for the version that was marked.
        assertFalse(a.hasConfigFlag("f", 1))

        val old = listOf(file(a, "f", 1, 2), file(a, "z", 1, 3), file(a, "d", 1, 1))
        val newest = listOf(file(a, "f", 2, 2), file(a, "z", 3, 3), file(a, "d", 4, 1))
        // Listing returns the newest file of each id and deletes the older ones.
        assertEquals(setOf(ConfigInfo("f", 2, 2), ConfigInfo("z", 3, 3), ConfigInfo("d", 1, 4)), a.listLocalConfigs().toSet())
        assertTrue(old.none { it.exists() } && newest.all { it.exists() })

        // Passing the newest version and its file deletes that file too, and for "f" the saved
        // version falls back to 0.
        a.deleteOldFiles("z", 3, newest[1])
        a.deleteOldFiles("f", 2, newest[0])
        assertFalse(newest[0].exists() || newest[1].exists())
        assertEquals(0, a.getConfigVersion("f"))

        val others = listOf(file(b, "f", 1, 2), file(b, "d", 1, 1))
        b.saveConfigVersion("f", 1)
        a.saveConfigVersion("d", 4)
        // Removes store b's files and its saved versions, while store a's "d" file and version
        // stay.
        a.deleteOtherConditions()
        assertTrue(others.none { it.exists() } && newest[2].exists())
        assertEquals(0, b.getConfigVersion("f"))
        assertEquals(4, a.getConfigVersion("d"))
    }
}
