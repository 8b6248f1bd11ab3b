/*
 * Turns a verified type-3 download into an unpacked bundle directory. cachedResult runs process
 * once through a ConfigTask holder and returns the pair (valid, directory path). process unzips
 * the downloaded file into the path ConfigPathProvider gives for the config id and version, then
 * deletes the zip. It reports stages 2, 3 and 4 to the listener, or calls reportError when
 * unpacking throws.
 */
package com.heytap.nearx.cloudconfig.cache.filecache

import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.adapter.ConfigSource
import com.heytap.nearx.cloudconfig.cache.ConfigStore
import com.heytap.nearx.cloudconfig.filecache.CacheResult
import com.heytap.nearx.cloudconfig.filecache.ConfigTask
import com.heytap.nearx.cloudconfig.stat.ConfigReporter
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/** Unpacks a verified zip bundle into the config's directory; valid when it holds a TapManifest. */
internal class ZipConfigCache(
    private val dirConfig: ConfigStore,
    private val data: CacheResult,
    private val listener: ConfigReporter?
) : ConfigSource {

    /**
     * The lazy holder keeps process's result, so repeated cachedResult calls never unzip again.
     */
    private val resultHolder by lazy { object : ConfigTask<CacheResult, Pair<Boolean, String>>(this@ZipConfigCache) {} }

    fun cachedResult(): Pair<Boolean, String> = resultHolder.getResult()

    override fun process(): Any {
        val info = data.configInfo()!!
        val dir = File(ConfigPathProvider.getFilePath(dirConfig, info.configId, info.version, 3))
        // A failed download skips unpacking but still returns the directory path, paired with
        // false.
        if (!data.isSuccess()) return Pair(false, dir.path)
        listener?.report(2)
        try {
            unzip(File(data.path!!), dir)
            // The zip is deleted only after a full unzip. When an exception is thrown, the zip
            // stays.
            File(data.path).delete()
        } catch (e: Exception) {
            listener?.reportError(e)
            return Pair(false, dir.path)
        }
        listener?.report(3)
        // Validity means only that a TapManifest file sits at the bundle root. The rest of the
        // content is not checked here.
        val valid = File(dir, "TapManifest").isFile
        if (valid) listener?.report(4, dir.path)
        return Pair(valid, dir.path)
    }

    private fun unzip(zip: File, dir: File) {
        // The trailing separator makes the prefix test reject a sibling path such as /a/bundle2
        // when dir is /a/bundle.
        val root = dir.canonicalPath + File.separator
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.forEach { entry ->
                val out = File(dir, entry.name)
                // An entry that resolves outside dir, such as ../x, throws. process reports that
                // error and returns false, and files already written stay in place.
                if (!out.canonicalPath.startsWith(root)) throw IOException("zip entry outside the bundle: ${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only the current entry's bytes, because ZipInputStream ends its
                    // stream at each entry's end.
                    out.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }
}
