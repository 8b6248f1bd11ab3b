/*
 * Keeps cloud config data on disk and in preferences, separated by product id, process name, test
 * environment and a hash of the conditions string. getFilePath builds the paths for database,
 * single-file, directory and temporary sources, and a private SharedPreferences file holds each
 * config's version, done flags and the product version. listLocalConfigs scans the stored sources,
 * keeps only the newest version of each config and deletes the older copies. deleteOtherConditions
 * removes the directories, databases and preference files left by other condition hashes.
 * Directories are created lazily when first used.
 */
package com.heytap.nearx.cloudconfig.cache

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.util.ProcessUtils
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ConfigStore(
    private val context: Context,
    env: ApiEnv,
    productId: String,
    configRootDir: String,
    conditions: String,
    private val logger: Logger?,
    val test: Boolean
) : ConfigPathProvider {

    /**
     * The hash names this condition set's subdirectory and is part of the prefs name and the file
     * prefix, so a different conditions string gets a separate store.
     */
    private val conditionsHash = "Nearx${TypeUtils.hash(conditions)}"

    var cachedVersion = -1

    /**
     * For example, productId "p1" in process "com.app" under a test environment gives
     * "p1_com.app_test"; when processName returns null, "app" takes its place.
     */
    private val productKey: String = productId +
            "_${ProcessUtils.processName(context) ?: "app"}" +
            if (env.isTest()) "_test" else ""

    /**
     * deleteOtherConditions treats every prefs file that shares the
     * "CloudConfig@Nearx_<hash(productKey)>_" part but has a different name as belonging to
     * another condition set.
     */
    private val prefsName = "CloudConfig@Nearx_${TypeUtils.hash(productKey)}_$conditionsHash"

    /**
     * Only database names carry this prefix; parseConfigName strips it again for type 1.
     */
    private val filePrefix = "Nearx_${productKey}_${conditionsHash}_"

    companion object {
        /**
         * Matches entries such as "Nearx_abc@3" in filesDir, so temp files and unrelated entries
         * are left out of the scan.
         */
        private val namePattern = Regex("^Nearx_[A-Za-z0-9_-]+@\\d+$")
    }

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    private val sharedPrefsDir by lazy {
        // On API 24 and later the path is built from dataDir; earlier versions search the parent
        // of filesDir for a "shared_prefs" directory. Any exception, or no match, yields null, and
        // deleteOtherConditions then skips its prefs cleanup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File(context.dataDir, "shared_prefs")
        } else {
            try {
                val filesDir = context.filesDir
                filesDir?.parentFile?.let { parentFile ->
                    parentFile.listFiles { pathname ->
                        pathname.isDirectory && pathname.name == "shared_prefs"
                    }?.firstOrNull()
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    private val configDir: File by lazy {
        // The custom root is used only if the product directory already exists or mkdirs succeeds;
        // otherwise it falls back to the app-private directory from getDir.
        if (configRootDir.isNotEmpty()) {
            val file = File(configRootDir + File.separator + productKey)
            if (!file.exists() && !file.mkdirs()) {
                logMessage("create Dir[$file] failed.., use Default Dir")
            } else {
                return@lazy file
            }
        }
        context.getDir(productKey, Context.MODE_PRIVATE)
    }

    private val conditionDir: File by lazy {
        File("${configDir}${File.separator}$conditionsHash").apply {
            if (!this.exists()) {
                this.mkdir()
            }
        }
    }

    private val filesDir: File by lazy {
        File("${this.conditionDir}${File.separator}files").apply {
            if (!this.exists()) {
                this.mkdir()
            }
        }
    }

    /**
     * This is a getter, not lazy, so every read checks the directory again and recreates it with
     * mkdirs if it was removed.
     */
    private val tempDir: File
        get() = File("${conditionDir}${File.separator}temp").apply {
            if (!this.exists()) {
                this.mkdirs()
            }
        }

    /**
     * Example: configId "c" at version 2 maps to "<databases>/<filePrefix>c@2" for type 1 and
     * "<filesDir>/Nearx_c@2" for type 2. Any other type gets a temp path with a random UUID and
     * endfix, so each call returns a new name.
     */
    override fun getFilePath(configId: String, version: Int, type: Int, endfix: String): String {
        val nameWithVersion = "$configId@$version"
        return when (type) {
            // database
            1 -> {
                val file = context.getDatabasePath("$filePrefix$nameWithVersion")
                file.absolutePath
            }
            // single file
            2 -> {
                StringBuilder().apply {
                    append(filesDir)
                    append(File.separator)
                    append("Nearx_")
                    append(nameWithVersion)
                }.toString()
            }
            // directory
            3 -> {
                StringBuilder().apply {
                    append(filesDir)
                    append(File.separator)
                    append(File.separator)
                    append("Nearx_")
                    append(nameWithVersion)
                }.toString()
            }
            // temporary file
            else -> {
                StringBuilder().apply {
                    append(tempDir)
                    append(File.separator)
                    append("Nearx_")
                    append(nameWithVersion)
                    append('_')
                    append(UUID.randomUUID())
                    append('_')
                    append(endfix)
                }.toString()
            }
        }
    }

    fun markConfigDone(configId: String, version: Int) {
        // The flag key is "<configId>_<version>"; hasConfigFlag reads this same key.
        prefs.edit().putBoolean("${configId}_${version}", true).apply()
    }

    /**
     * Reads the value saveConfigVersion stores under the bare configId. deleteOldFiles removes
     * that key, after which defaultValue is returned.
     */
    fun getConfigVersion(configId: String, defaultValue: Int = 0): Int {
        return prefs.getInt(configId, defaultValue)
    }

    fun saveConfigVersion(configId: String, version: Int) {
        prefs.edit().putInt(configId, version).apply()
    }

    /**
     * 列出所有已缓存的配置信息
     *
     * @return List<ConfigInfo>
     */
    fun listLocalConfigs(): List<ConfigInfo> {
        // Files in filesDir are typed 2 and directories 3, then matching databases are typed 1.
        // addLocalConfig deletes the older sources as it goes.
        val configInfos = CopyOnWriteArrayList<ConfigInfo>()
        val array = filesDir.listFiles { pathname -> namePattern.matches(pathname.name) }
        if (array != null) {
            for (file in array) {
                logMessage(">> local cached fileConfig is $file", "DirData")
                addLocalConfig(if (file.isFile) 2 else 3, configInfos, file)
            }
        }
        val regex = Regex("^$filePrefix\\S+@\\d+$")
        context.databaseList()
            .filter { it.matches(regex) }
            .let { databaseList ->
                for (databaseName in databaseList) {
                    logMessage(">> find local config database is [$databaseName]", "DirData")
                    addLocalConfig(1, configInfos, File(databaseName))
                }
            }
        // add returns false for a configId already seen, so only the first entry per id survives.
        // A newer version is inserted at index 0, which puts it ahead of the older entry still in
        // the list; for example [c@5, c@3] yields only c@5.
        val temp = HashSet<String>()
        return configInfos.filter {
            temp.add(it.configId)
        }
    }

    /**
     * 删除非指定条件的配置文件，db与File
     */
    fun deleteOtherConditions() {
        // 1 delete file and subfile
        configDir.listFiles()
            .filter { it.name.startsWith("Nearx") }
            .let {
                // Child directories of configDir are named after condition hashes, so every
                // "Nearx" entry except the current hash belongs to another condition set.
                it.filter { file -> file.name != conditionsHash }
                    .forEach { f ->
                        logMessage("delete other conditions file source: $f", "DirData")
                        // 删除本地资源，新条件下的不删除
                        deleteRecursively(f)
                    }
            }
        // 2 delete database
        val regexProduct = Regex("Nearx_${productKey}_\\S+@\\d+$")
        val regexCondition = Regex("^$filePrefix\\S+@\\d+$")
        // Picks databases of this product under any condition set, drops those matching the
        // current filePrefix, and deletes the rest.
        context.databaseList()
            .filter {
                it.matches(regexProduct)
            }
            .filterNot {
                it.matches(regexCondition)
            }
            .let {
                it.forEach { db ->
                    logMessage("delete other conditions data source: $db", "DirData")
                    context.deleteDatabase(db)
                }
            }
        // 3 delete shared prefs
        sharedPrefsDir?.let { dir ->
            val xmlPrefix = "CloudConfig@Nearx_${TypeUtils.hash(productKey)}_"
            // Excludes the current prefs file so that only other condition sets' preferences are
            // removed.
            dir.listFiles { _, name ->
                name.startsWith(xmlPrefix) && name != "$prefsName.xml"
            }?.let { oldSPs ->
                for (oldSP in oldSPs) {
                    logMessage("delete other conditions sharedPreference: $oldSP", "DirData")
                    // Strips the extension, for example ".xml", to recover the name
                    // getSharedPreferences expects.
                    var oldName = oldSP.name
                    val index = oldName.indexOf(".")
                    if (index != -1) {
                        oldName = oldName.substring(0, index)
                    }
                    // Clearing through the preferences API before deleting the file empties any
                    // instance already loaded in this process, so it no longer holds the old
                    // entries.
                    clearPrefs(oldName)
                    oldSP.delete()
                }
            }
        }
    }

    /**
     * 比较获取最新配置，每个配置只取最新的
     */
    private fun addLocalConfig(type: Int, configInfos: MutableList<ConfigInfo>, configFile: File) {
        // Example: the list holds c@3 and the scan finds c@5. ConfigInfo(c,5) is put first, and
        // the c@3 source at the path from getFilePath is deleted. If c@2, or c@3 again, is found
        // instead, the scanned file itself is deleted.
        val pair = parseConfigName(type, configFile)
        val name = pair.first
        val version = pair.second
        val sameNameConfig = configInfos.find { it.configId == name }
        if (sameNameConfig == null) {
            configInfos.add(ConfigInfo(name, type, version))
        } else {
            // 比较获取最新配置，每个配置只取最新的
            if (sameNameConfig.version < version) {
                configInfos.add(0, ConfigInfo(name, type, version))
                // 删除旧配置文件
                val oldSourceFile = File(getFilePath(name, sameNameConfig.version, type))
                deleteConfigData(type, oldSourceFile)
                logMessage("delete old data source($type): $oldSourceFile", "DirData")
            } else {
                logMessage("delete old data source($type): $sameNameConfig", "DirData")
                deleteConfigData(type, configFile)
            }
        }
    }

    /**
     * 删除配置文件
     */
    fun deleteOldFiles(configId: String, type: Int, configFile: File) {
        // For file and directory types, every sibling of configFile named "Nearx_<configId>@<n>"
        // is deleted, configFile included when it matches. For databases, the deleted names are
        // filePrefix + configId@n. The stored version key is removed in both cases.
        if (type != 1) {
            // 查找同名的文件
            val prefix = "^Nearx_${configId}@\\d+$"
            val regex = Regex(prefix)
            configFile.parentFile?.listFiles { _, name -> name.matches(regex) }?.let {
                for (file in it) {
                    deleteRecursively(file)
                    logMessage("delete old data source($type): $file", "DirData")
                }
            }
        } else {
            // 删除使用该config处理前的
            val regex = Regex("^$filePrefix$configId@\\d+$")
            context.databaseList().filter {
                it.matches(regex)
            }.let {
                for (db in it) {
                    context.deleteDatabase(db)
                    logMessage("delete old data source($type): $db", "DirData")
                }
            }
        }
        prefs.edit().remove(configId).apply()
    }

    /**
     * Reads the key written by markConfigDone; it stays false until that call is made for this
     * exact version.
     */
    fun hasConfigFlag(configId: String, version: Int): Boolean {
        return prefs.getBoolean("${configId}_$version", false)
    }

    private fun parseConfigName(type: Int, file: File): Pair<String, Int> {
        // Example: type 2 "Nearx_abc@7" gives ("abc", 7). The text after the last "@" is the
        // version, and a non-numeric version becomes 0.
        val prefix = if (type != 2 && type != 3) filePrefix else "Nearx_"
        val nameWithVersion = file.name.substring(prefix.length).split("@")
        val versionString = nameWithVersion.last()
        return Pair(nameWithVersion.first(), versionString.toIntOrNull() ?: 0)
    }

    /**
     * Children are deleted first so that each directory is empty when its own delete runs.
     */
    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.let {
                for (sub in it) {
                    deleteRecursively(sub)
                }
            }
        }
        file.delete()
    }

    private fun clearPrefs(prefsName: String) {
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        preferences.edit().apply {
            clear()
            // commit writes synchronously, so the clear is finished before the caller deletes the
            // file.
            commit()
        }
    }

    private fun logMessage(msg: String, tag: String = "DirData") {
        logger?.info(tag, msg)
    }

    private fun deleteConfigData(type: Int, oldSourceFile: File) {
        // Databases are deleted by bare name through the context, which is why callers pass
        // File(databaseName) for type 1. Other types are deleted recursively from the file system.
        if (type == 1) {
            context.deleteDatabase(oldSourceFile.name)
        } else {
            deleteRecursively(oldSourceFile)
        }
    }

    /**
     * Stored in the same prefs file as the per-config version keys, under the fixed key
     * "ProductVersion".
     */
    fun updateProductVersion(version: Int) {
        prefs.edit().putInt("ProductVersion", version).apply()
        logMessage("update product version. {ProductVersion -> $version}", "DataSource")
    }

    fun productVersion(): Int {
        return prefs.getInt("ProductVersion", 0)
    }

    /**
     * Returns 0 until something stores "ConditionsDimen"; this class only reads that key.
     */
    fun conditionsDimen(): Int {
        return prefs.getInt("ConditionsDimen", 0)
    }
}
