/*
 * Builds the list of config snapshots for one config trace: a fixed status snapshot when the trace
 * is in one of a few states, otherwise the snapshot decoded from the TapManifest file in the
 * config directory. Each item in that snapshot gets the path of a sibling file whose name contains
 * the item key. The directory and an optional listener are shared state. log replaces the
 * directory and notifies the listener, and setFileListener notifies it at once for database or
 * file config types.
 */
package com.heytap.nearx.cloudconfig.converter

import com.heytap.nearx.cloudconfig.adapter.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigSnapshot
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Provides config snapshots read from the files of a config directory.
 */
internal class ConfigFileProvider(private val configTrace: ConfigTrace) :
        Logger<ConfigSnapshot> {

    /**
     * Copied once at construction, whereas log compares its argument with the live
     * configTrace.configId.
     */
    private val configId: String = configTrace.configId

    /**
     * Replaced by log when the trace path exists; queryEntities reads it and the listener receives
     * it.
     */
    private var dir: File = File(configTrace.configPath)

    private var fileListener: ((String, File) -> Unit)? = null

    override fun queryEntities(queryParams: QueryParams): List<ConfigSnapshot> {
        val configSnapshots: MutableList<ConfigSnapshot> = CopyOnWriteArrayList()
        val configFileItems: MutableMap<String, String> = ConcurrentHashMap()
        val newConfigItem: MutableList<ConfigItem> = CopyOnWriteArrayList()
        // States -1, -8, -2 and -3 each add one snapshot with no items, so the directory is never
        // read for them.
        addStatusInfo(configSnapshots)
        if (configSnapshots.isNotEmpty()) return configSnapshots
        if (dir.exists() && dir.isDirectory) {
            dir.listFiles()?.let { filesInDir ->
                for (file in filesInDir) {
                    if (file.name == "TapManifest") {
                        val byteArray = file.readBytes()
                        // An empty manifest file is skipped, which leads to the empty snapshot
                        // below.
                        if (file.canRead() && byteArray.isNotEmpty()) {
                            val manifest = ConfigSnapshot.decode(byteArray)
                            configSnapshots.add(manifest)
                        }
                    } else {
                        // Every other file is indexed by its name so that manifest items can find
                        // their data file.
                        configFileItems[file.name] = file.absolutePath
                    }
                }
            }
            // Without a readable TapManifest the directory gives the empty snapshot of a missing one.
            if (configSnapshots.isEmpty()) return listOf(ConfigSnapshot())
            configSnapshots[0].configItems.let {
                // The match is by substring, so key "ab" matches both "ab.bin" and "xabc". With
                // several matches, filePath is whichever match the map yields first. An item with
                // no match gets a null filePath, and a null key throws.
                it.forEach { item ->
                    val matchingFiles = configFileItems
                            .filterKeys { s ->
                                s.contains(item.key!!)
                            }
                    newConfigItem.add(
                            item.copy(filePath = matchingFiles.values.firstOrNull())
                    )
                }
            }
            // Only the first decoded snapshot is rewritten, with the matched items and a loadState
            // of 0.
            configSnapshots[0] = configSnapshots[0].copy(
                    configItems = newConfigItem,
                    isContainFile = true,
                    loadState = 0
            )
            return configSnapshots
        }
        // A missing path, or a path that is not a directory, gives an empty snapshot.
        return listOf(
                ConfigSnapshot()
        )
    }

    private fun addStatusInfo(configSnapshots: MutableList<ConfigSnapshot>) {
        // Any other state adds nothing, so queryEntities goes on to read the directory.
        when (configTrace.state) {
            -1, -8 -> {
                // Keeps the trace's own version, unlike -2 and -3, which report each other's code
                // as the version.
                configSnapshots.add(ConfigSnapshot(configId, configTrace.configVersion, emptyList(), null, false, 1))
            }
            -2 -> {
                configSnapshots.add(ConfigSnapshot(configId, -3, emptyList(), null, false, 2))
            }
            -3 -> {
                configSnapshots.add(ConfigSnapshot(configId, -2, emptyList(), null, false, 1))
            }
        }
    }

    override fun log(configId: String, version: Int, path: String) {
        // The version and path arguments are ignored; the new directory comes from
        // configTrace.configPath.
        val newDir = File(configTrace.configPath)
        if (configTrace.configId == configId && newDir.exists()) {
            dir = newDir
            notifyFileListener()
        }
    }

    fun setFileListener(fileListener: (configId: String, dir: File) -> Unit) {
        // The comparison is by reference, so setting the same lambda again neither re-registers it
        // nor notifies.
        if (this.fileListener != fileListener) {
            this.fileListener = fileListener
            if (ConfigStatus.isDatabase(configTrace.configType) || ConfigStatus.isFile(
                            configTrace.configType
                    )
            ) {
                notifyFileListener()
            }
        }
    }

    private fun notifyFileListener() {
        // Does nothing until a listener is set.
        this.fileListener?.invoke(configId, dir)
    }
}
