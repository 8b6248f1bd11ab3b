/*
 * Parses a signed config that arrives as a stream and stages its body as a temp_config file when
 * it is newer than the local copy. readConfig calls parseStream, which reads the header (name,
 * version, type, signature) and the body. parseStream returns null if the store already flags that
 * name and version, if the local version is at least as new and its file exists, or if the ECDSA
 * check fails. On success it writes the body, records the new version in dirConfig and returns a
 * ConfigTrace from newTrace, which readConfig turns into a CacheResult. A null result becomes a
 * failed CacheResult with an empty path. configName holds the last parsed name, and exceptions are
 * logged and treated as failure.
 */
package com.heytap.nearx.cloudconfig.filecache

import com.heytap.baselib.utils.SecurityUtils
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.adapter.ConfigSource
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.cache.ConfigStore
import com.heytap.nearx.cloudconfig.log.CloudLogger
import java.io.File
import java.io.InputStream

/**
 * 配置流解析器 - 用于解析配置文件流的传入流确保解析正确
 *
 * <h1>输入输出约定:</h1>
 * <p>输入:下载后的流,
 * 输出:是否成功解析本地文件或流
 *
 * @param dirConfig 配置存储目录
 * @param inputStream 输入流
 * @param publicKey 公钥,用于验证配置文件的完整性
 * @param newTrace 根据配置名称创建配置追踪对象
 */
internal class ConfigStreamParser(
        private val dirConfig: ConfigStore,
        private val inputStream: InputStream,
        private val publicKey: String,
        private val newTrace: (String) -> ConfigTrace

): ConfigSource {

    /**
     * Created on the first getParsedResult call with this parser as its source.
     */
    private val streamResultLazy: ConfigTask<InputStream, CacheResult> by lazy {
        object : ConfigTask<InputStream, CacheResult>(this@ConfigStreamParser) {}
    }
    fun getParsedResult(): CacheResult {
        return getStreamResultHolder().getResult()
    }
    fun readConfig(): CacheResult {
        val configTrace = parseStream(inputStream)
        return if (configTrace == null) {
            CacheResult(false,"", null)
        } else {
            CacheResult(true,configTrace.configPath,ConfigInfo(configTrace.configId,configTrace.configType,configTrace.configVersion))
        }
    }

    override fun process(): Any {
        return readConfig()
    }

    /**
     * Set during parseStream from the stream's name bytes, so it keeps its initial value until a
     * stream has been read past the header.
     */
    var configName: String = ""

    /**
     * @description 解析传入的配置流，校验签名后写入临时配置文件
     *
     * @param inputStream 传入的流
     **/
    private fun parseStream(inputStream: InputStream): ConfigTrace? {
        // use closes the stream on every exit, including the early returns and exceptions.
        return inputStream.use {
            try {
                val source = inputStream.source().buffer()

                source.readShort()
                source.readShort()
                val length = source.readInt()
                val nameLength = source.readShort()
                val nameData = source.readByteArray(nameLength.toLong())
                val configVersion = source.readInt()
                val configType = source.readByte()
                // length covers the 2-byte name length, the name, the 4-byte version, the 1-byte
                // type and the signature; with length 80 and nameLength 10 the signature is 63
                // bytes.
                val signature = source.readByteArray((length - 2 - nameLength - 4 - 1).toLong())
                val json = source.readByteArray()
                source.close()

                configName = String(nameData)
                // A config already flagged at this exact version is not written again.
                if (dirConfig.hasConfigFlag(configName, configVersion)) {
                    return null
                }

                val localVersion = dirConfig.getConfigVersion(configName)
                // This path uses the locally stored version and the stream's type, so it points at
                // the file that would be kept.
                var filePath =
                        ConfigPathProvider.getFilePath(dirConfig, configName, localVersion, configType.toInt())

                // For example, local version 5 with an existing file skips a stream carrying
                // version 5 or 4, while version 6 goes on to verification.
                if (localVersion >= configVersion && File(filePath).exists()) {
                    // 判断不写入，配置不需要升级
                    val configTrace = newTrace(configName)
                    configTrace.configType = configType.toInt()
                    configTrace.configVersion = localVersion
                    configTrace.configPath = filePath
                    return null
                }
                if (!SecurityUtils.ECDSA.verify(json, signature, publicKey)) {

                    return null
                }

                // The new body is staged under the stream's version with type 0 and the
                // temp_config tag, not at the final typed path.
                filePath =
                        ConfigPathProvider.getFilePath(dirConfig, configName, configVersion, 0, "temp_config")
                val sink = File(filePath).sink().buffer()
                sink.write(json)
                sink.flush()
                sink.close()
                val configTrace = newTrace(configName)
                configTrace.configType = configType.toInt()
                configTrace.configVersion = configVersion
                configTrace.configPath = filePath
                // The version is saved only after the file is fully written, so a write that
                // throws leaves the stored version unchanged.
                dirConfig.saveConfigVersion(configTrace.configId, configVersion)
                configTrace
            } catch (e: Exception) {
                CloudLogger.error("ConfigStreamParser", "parsing the config stream failed: $e", e)
                null
            }
        }
    }

    private fun getStreamResultHolder(): ConfigTask<InputStream, CacheResult> {
        return streamResultLazy
    }

}
