/*
 * Decompresses a downloaded gzip config into a plain file at its final path, always built with
 * type 2, and returns that path. loadPath runs prepareCacheFile, which gunzips data.path into the
 * target and deletes the compressed source. handleDatabaseResult then clears the writing flag and
 * reports once the file exists and is readable. The two steps share the writing flag: it is
 * claimed before writing, and if it is already set and the target exists, the existing file is
 * returned and the compressed source removed. The path is returned whether or not anything was
 * written, so callers must check the file themselves.
 */
package com.heytap.nearx.cloudconfig.filecache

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
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 配置缓存处理器
 * 负责管理服务器配置数据的本地存储和缓存机制
 * 
 * @param dirConfig 存储配置，包含文件路径和存储相关设置
 * @param data 缓存结果数据，包含需要缓存的配置内容
 * @param listener 配置上报接口，用于报告缓存操作状态和异常
 */
internal class PlainConfigCache(
    private val dirConfig: ConfigStore,           // 存储配置，包含文件路径和存储相关设置
    private val data: CacheResult,                // 需要缓存的数据内容
    private val listener: ConfigReporter?         // 配置上报接口实例
) : ConfigSource {

    // 配置项的延迟初始化
    private val configItemLazy = lazy { data.configInfo()!! }
    /**
     * Lazily creates the ConfigTask that cachedPath reads through, with this cache as its source.
     */
    internal val resultLazy: Lazy<ConfigTask<CacheResult, String>> =
        lazy { object : ConfigTask<CacheResult, String>(this@PlainConfigCache) {} }

    // 使用Atomic实现原子操作，避免重复处理
    private val writing: AtomicBoolean = AtomicBoolean(false)  // 缓存写入状态标记

    // Delegation
    private val configItem: ConfigInfo by configItemLazy

    private val resultHolder: ConfigTask<CacheResult, String> by resultLazy

    val cachedPath: String
        get() {
            // The path is fetched through the task rather than by calling loadPath directly.
            return resultHolder.getResult()
        }

    /**
     * 获取缓存文件的完整路径
     * 配置类型固定为2
     */
    private val filePath: String
        get() {
            return ConfigPathProvider.getFilePath(
                dirConfig,
                configItem.configId,           // 配置名称
                configItem.version,            // 配置版本
                2                              // 配置类型
            )
        }

    override fun process(): Any {
        return loadPath()
    }

    /**
     * 配置缓存的主要处理流程
     * 1. 准备缓存文件：解压数据并写入缓存文件
     * 2. 处理缓存文件：设置文件可写权限并更新缓存状态
     * @return 缓存文件的路径
     */
    fun loadPath(): String {
        val cacheFile = prepareCacheFile(data)
        handleDatabaseResult(cacheFile)
        
        // When data was not a success, this is the path of a file that may not exist.
        return cacheFile.absolutePath
    }

    /**
     * 准备缓存文件
     * 处理文件的创建和写入
     * @param cacheResult 缓存结果数据
     * @return 缓存文件
     */
    private fun prepareCacheFile(cacheResult: CacheResult): File {
        // Built before success is checked, so data.configInfo() must be non-null even for failed
        // results, or the lazy !! throws.
        val file = File(filePath)
        
        if (cacheResult.isSuccess()) {
            listener?.report(2)

            val claimed = writing.compareAndSet(false, true)
            // With the flag already set but no target present, this call writes the file itself.
            if (!claimed) {
                if (file.exists()) {
                    // 删除临时文件
                    File(cacheResult.path).apply { if (exists()) delete() }
                    return file  // 直接返回已存在的有效文件
                }
            }

            try {
                // use closes both streams even when decompression throws; the compressed source is
                // deleted only after a complete write.
                file.sink().buffer().use { sink ->
                    File(cacheResult.path!!).source().gzip().use { gzipSource -> sink.writeAll(gzipSource) }
                }
                File(cacheResult.path).delete()
                return file
            } catch (e: Exception) {
                listener?.reportError(e)
                // On failure a partial target is removed, but its path is still returned.
                file.delete()
                return file
            }
        }
        
        return file
    }

    /**
     * 处理缓存文件
     * 设置文件可写权限并更新相关状态
     * @param file 缓存文件
     */
    private fun handleDatabaseResult(file: File) {
        // The flag is cleared only when the target exists, and report(4) follows only if the file
        // can also be read.
        if (file.exists()) {
            listener?.report(3)

            try {
                file.setWritable(true)
                writing.set(false)
                if (file.canRead()) {
                    listener?.report(4, filePath)
                }
            } catch (e: SQLException) {
                listener?.reportError(e)
            }
        }
    }

}
