/*
 * Turns a downloaded gzip file into an SQLite database at its final config path and checks that
 * the database opens. load runs prepareCacheFile, which gunzips the file named by data.path into a
 * path built from data's ConfigInfo (id, version, type) and deletes the compressed file.
 * isValidDatabase then opens the result read-only. The two steps share the writing flag:
 * prepareCacheFile claims it and reuses an existing target instead of rewriting it when the flag
 * is already set, and isValidDatabase clears it. The outcome is a pair of the validity flag and
 * the target path.
 */
package com.heytap.nearx.cloudconfig.filecache

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.adapter.ConfigSource
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.cache.ConfigStore
import com.heytap.nearx.cloudconfig.stat.ConfigReporter
import java.io.File
import android.database.SQLException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * load gzip data or file, put cache database
 */
internal class GzipConfigCache(
    private val dirConfig: ConfigStore,
    private val data: CacheResult,
    private val listener: ConfigReporter?
) : ConfigSource {

    /**
     * data.configInfo() must be non-null; it is read whenever filePath is, and load always builds
     * filePath, even for failed results.
     */
    private val configItemLazy = lazy { data.configInfo()!! }

    internal val resultLazy: Lazy<ConfigTask<CacheResult, Pair<Boolean, String>>> =
        lazy { object : ConfigTask<CacheResult, Pair<Boolean, String>>(this@GzipConfigCache) {} }


    private val configItem: ConfigInfo by configItemLazy

    private val resultHolder: ConfigTask<CacheResult, Pair<Boolean, String>> by resultLazy

    private val writing: AtomicBoolean = AtomicBoolean(false)

    /**
     * Read through the lazily created ConfigTask rather than by calling load directly.
     */
    val cachedResult: Pair<Boolean, String>
        get() {
            return resultHolder.getResult()
        }

    /**
     * Recomputed on every read from the config's id, version and type.
     */
    private val filePath: String
        get() {
            return ConfigPathProvider.getFilePath(
                dirConfig,
                configItem.configId,
                configItem.version,
                configItem.configType
            )
        }

    override fun process(): Any {
        return load()
    }

    fun load(): Pair<Boolean, String> {
        val cacheFile = prepareCacheFile(data)
        // A null cache file makes the result false without a database check.
        val result = cacheFile != null && isValidDatabase(cacheFile)
        return Pair(result, filePath)
    }

    /**
     * 文件初始化和缓存处理
     */
    private fun prepareCacheFile(cacheResult: CacheResult): File? {
        // 1. 文件准备阶段
        if (cacheResult.isSuccess()) {
            listener?.report(2)

            // 2. 状态检查阶段
            val claimed = writing.compareAndSet(false, true)
            val path = filePath

            val file = File(path)

            // When the flag was already set but no target exists yet, this call falls through and
            // writes the file itself.
            if (!claimed) {
                if (file.exists()) {
                    File(cacheResult.path).apply { if (exists()) delete() }
                    return file
                }

            }

            // 3. 目录创建阶段
            file.parentFile?.let { if (!it.exists()) it.mkdirs() }

            // 4. 文件解压阶段
            try {
                // use closes both streams even if decompression throws; the compressed source is
                // deleted only after a complete write.
                file.sink().buffer().use { sink ->
                    File(cacheResult.path!!).source().gzip().use { gzipSource -> sink.writeAll(gzipSource) }
                }
                File(cacheResult.path).delete()
                return file
            } catch (e: Exception) {
                listener?.reportError(e)
            }
            return null
        }
        return null
    }

    /**
     * 数据库验证阶段
     */
    private fun isValidDatabase(file: File): Boolean {

        if (file.exists()) {
            listener?.report(3)
            try {
                // The flag is cleared before the open, so a failed open does not leave it set.
                file.setWritable(true)
                writing.set(false)
                val database =
                    SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                // A handle that comes back but is not open falls through to false.
                if (database.isOpen) {
                    database.close()
                    listener?.report(4, filePath)
                    return true
                }
            } catch (e: SQLException) {
                listener?.reportError(e)
            }
        }
        return false
    }
}
