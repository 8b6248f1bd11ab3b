/*
 * Downloads one cloud config file, checks its ECDSA signature and returns where the verified body
 * was written. fetchConfig drives the flow: downloadFile streams the HTTP body into a temp_file
 * path, and verifyDownloadedFile parses that file's header, verifies the JSON body against
 * publicKey and copies the body to a temp_config path. The outcome is wrapped in a CacheResult
 * together with a ConfigInfo built from configItem. A failing stage yields success false and a
 * null path rather than throwing, and caught exceptions go to listener.reportError. process is the
 * ConfigSource entry point, and getResult reads through a lazily built ConfigTask that wraps this
 * instance.
 */
package com.heytap.nearx.cloudconfig.filecache

import com.heytap.baselib.utils.SecurityUtils
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.adapter.ConfigSource
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.cache.ConfigStore
import com.heytap.nearx.cloudconfig.stat.ConfigReporter
import okio.BufferedSource
import java.io.File

// ConfigDownloader工作流程：
/**
 * 初始化阶段
 * - 接收配置项(configItem)和文件存储配置(dirConfig)
 * - 接收HTTP客户端(client)用于下载操作
 * - 配置延迟初始化(resultHolder)，在需要时才创建
 *
2. 下载阶段(downloadFile)
 * - 检查下载URL的有效性
 * - 设置下载超时参数(由外部传入，最大30s)
 * - 发送HTTP请求获取文件
 * - 创建临时文件用于存储下载的内容
 * - 将下载的内容写入临时文件
 *
3. 验证阶段(verifyDownloadedFile)
 * - 读取下载的临时文件
 * - 解析文件结构(长度、版本号、签名等)
 * - 使用ECDSA公钥验证文件签名
 * - 验证失败则上报错误并返回失败结果
 *
4. 结果处理阶段
 * - 验证成功：
 *   - 将文件内容写入临时配置文件，并删除下载的临时文件
 *   - 构建CacheResult对象，包含文件路径和配置信息
 * - 验证失败：
 *   - 返回失败结果
 *
5. 结果封装阶段
 * - 提供getResult()方法获取下载结果
 */
class ConfigDownloader(
    private val dirConfig: ConfigStore,
    private val client: HttpClient,
    private val listener: ConfigReporter?,
    private val configItem: ConfigItem,
    private val publicKey: String,
    private val timeout: Int
) : ConfigSource {

    /**
     * Built on the first getResult call with this downloader as its source; later calls reuse the
     * same task.
     */
    private val resultHolder: ConfigTask<ConfigItem, CacheResult> by lazy {
        object : ConfigTask<ConfigItem, CacheResult>(this@ConfigDownloader) {}
    }

    fun getResult(): CacheResult {
        return resultHolder.getResult()
    }

    override fun process(): Any {
        return fetchConfig()
    }

    /**
     *@description 下载云端配置文件,对文件内容进行签名校验
     *@return 判断下载结果是否为异常
     */
    fun fetchConfig(): CacheResult {
        val downloadedFile = downloadFile()
        // A null downloadedFile makes verification return (false, null) at once.
        val (success, path) = verifyDownloadedFile(downloadedFile)

        // configId, configType and version must all be non-null here, even when download or
        // verification failed, or the !! throws.
        val configInfo = with(configItem) {
            ConfigInfo(configId!!, configType!!, version!!)
        }
        return CacheResult(success, path, configInfo)
    }

    private fun verifyDownloadedFile(tempFile: String?): Pair<Boolean, String?> {
        if (tempFile == null) return Pair(false, null)

        var source: BufferedSource? = null
        try {
            listener?.report(1)
            source = File(tempFile).source().buffer()
            source.readShort()
            source.readShort()
            // length counts everything from here up to the body: the 2-byte name length, the name,
            // the 4-byte version, the 1-byte type and the signature.
            val length = source.readInt()
            val nameLength = source.readShort().toInt()
            source.readByteArray(nameLength.toLong())
            val version = source.readInt()
            source.readByte()
            // The signature takes whatever remains of length; for example, length 80 with a
            // 10-byte name gives 80 - 2 - 10 - 4 - 1 = 63 bytes.
            val signature = source.readByteArray((length - 2 - nameLength - 4 - 1).toLong())
            // Everything left in the file is the JSON body that the signature covers.
            val json = source.readByteArray()
            source.close()

            val isVerified = SecurityUtils.ECDSA.verify(json, signature, publicKey)
            if (!isVerified) {
                listener?.report(-101)
                listener?.reportError(IllegalArgumentException("配置项文件头部签名校验失败....请检查下载配置项文件是否正常"))
                return Pair(false, null)
            }

            val fetchFile = with(ConfigPathProvider) {
                // The target is keyed by the configId text and by the version read from the file
                // header, not by configItem.version.
                getFilePath(dirConfig, getConfigName(), version, 0, "temp_config")
            }

            fetchFile.let {
                val fileSink = File(it).sink().buffer()
                fileSink.write(json)
                fileSink.flush()
                fileSink.close()
            }
            // The downloaded file is removed only after the body has been written to the
            // temp_config path.
            File(tempFile).delete()
            return Pair(true, fetchFile)
        } catch (e: Exception) {
            source?.close()
            listener?.reportError(e)
        }
        return Pair(false, null)
    }

    /**
     * @description 请求下载配置项文件，流处理
     * @return 下载的临时文件路径，失败时返回null
     */
    private fun downloadFile(): String? {
        try {
            val url = configItem.url ?: return null
            listener?.report(0)
            // The read timeout is capped at 30 s, so 45000 becomes 30000 while 20000 passes
            // through; the connect timeout is fixed at 10 s.
            val request = HttpRequest.Builder().url(url).setTimeout(
                10 * 1000,
                if (timeout <= 30 * 1000) timeout else 30 * 1000,
                -1
            ).build()

            val response = client.execute(request)
            // A non-success response returns null without reporting an error.
            if (!response.isSuccess())
                return null

            val fetchFile = with(configItem) {
                with(ConfigPathProvider) {
                    getFilePath(dirConfig, configId!!, version!!, 0, "temp_file")
                }
            }
            val fileSink = File(fetchFile).sink().buffer()

            // A null body leaves an empty file at the returned path.
            response.body()?.let { fileSink.write(it) }

            fileSink.flush()
            fileSink.close()
            return fetchFile
        } catch (e: Exception) {
            listener?.reportError(e)
        }
        return null
    }

    fun getConfigName(): String {
        return configItem.configId.toString()
    }
}
