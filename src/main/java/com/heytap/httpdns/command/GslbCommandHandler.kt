/*
 * Parses the server's GSLB command header for a host, keeps at most one batch running per host,
 * and applies the surviving commands. handleCommandHeader hands the header to the executor.
 * executeCommands then parses the header, sorts the commands by version, filters them through a
 * CommandTracker seeded from the stored versions, and runs global commands before host commands.
 * Versions and the per-host force-local-DNS flag live in SharedPreferences, and buildHeaders
 * echoes them in request headers.
 */
package com.heytap.httpdns.command

import android.content.SharedPreferences
import android.net.Uri
import com.heytap.common.bean.DnsType
import com.heytap.common.util.TimeUtil
import com.heytap.common.util.default
import com.heytap.httpdns.HttpDnsCore
import java.util.concurrent.ConcurrentHashMap

class GslbCommandHandler(val httpDnsCore: HttpDnsCore) {
    private val env = httpDnsCore.getDeviceResource()

    private val logger = env.logger
    private val executor = env.executor

    /**
     * Maps a host to the header value of its batch in progress; an entry marks the host as busy.
     */
    private val runningHosts = ConcurrentHashMap<String, String>()
    private val preferences = env.preferences

    /**
     * Serialises global command execution across the executor's tasks.
     */
    private val lock = Object()

    /**
     * Preference keys; host versions are stored per host as the prefix plus the host name.
     */
    companion object {
        // host command version
        @JvmField
        var HOST_VERSION_KEY_PREFIX = "gslb_cmd_ver_host_"

        // global command version
        @JvmField
        var GLOBAL_VERSION_KEY = "gslb_cmd_ver_global"

        // execute time
        @JvmField
        val EXEC_TIME_KEY = "gslb_cmd_ver_global_exec_time"

        // Readable command names for log lines; unknown codes fall back to the number.
        private fun commandName(cmd: Int): String {
            return when (cmd) {
                CommandKinds.CMD_RESET_DN_UNIT_SET_1 -> "CMD_RESET_DN_UNIT_SET_1"
                CommandKinds.CMD_FORCE_LOCAL_DNS_2 -> "CMD_FORCE_LOCAL_DNS_2"
                CommandKinds.CMD_RESET_IP_LIST_3 -> "CMD_RESET_IP_LIST_3"
                CommandKinds.CMD_DIRECT_DN_UNIT_SET_4 -> "CMD_DIRECT_DN_UNIT_SET_4"
                CommandKinds.CMD_RESET_DN_LIST_5 -> "CMD_RESET_DN_LIST_5"
                CommandKinds.CMD_RESUME_HTTP_DNS_6 -> "CMD_RESUME_HTTP_DNS_6"
                else -> cmd.toString()
            }
        }
    }

    /**
     * Produces, for example, TAP-GSLB: 12,7 for host version 12 and global version 7, plus
     * LOCAL-DNS: 1 while local DNS is forced for this host.
     */
    fun buildHeaders(host: String): Map<String, String> {
        val gslbHeaders = LinkedHashMap<String, String>()
        gslbHeaders["TAP-GSLB"] = ""
        // version1,version2
        gslbHeaders["TAP-GSLB"] = "${getHostVersion(host)},${getGlobalVersion()}"
        // local dns
        if (preferences.getBoolean("gslb_force_local_dns_" + host, false))
            gslbHeaders["LOCAL-DNS"] = "1"
        return gslbHeaders
    }

    /**
     * Returns 0 when no version has been stored for the host.
     */
    fun getHostVersion(host: String): Long {
        return preferences.getLong(HOST_VERSION_KEY_PREFIX + host, 0)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    fun saveGlobalVersion(preferences: SharedPreferences, version: Long) {
        preferences.edit().putLong(GLOBAL_VERSION_KEY, version).apply()
    }

    fun saveHostVersion(preferences: SharedPreferences, host: String, version: Long) {
        preferences.edit().putLong(HOST_VERSION_KEY_PREFIX + host, version).apply()
    }

    /**
     * Returns at once, since the batch runs on the executor. A missing host becomes an empty
     * string, and the header is then ignored.
     */
    fun handleCommandHeader(url: Uri, headerValue: String) {
        val host = url.host ?: ""
        val commands = headerValue.split(";")
        if (commands.isEmpty() || host.isEmpty()) {
            logger.d("Glsb Command Handler", "gslb headerValue or host is null or empty ")
            return
        }

        // 相同host同一时间只能处理一套命令
        if (runningHosts.containsKey(host)) {
            val cmd = runningHosts[host]
            logger.d("Glsb Command Handler", "${host} gslb cmd:$cmd is running")
            return
        }
        executor.execute {
            // The containsKey test above is only a fast path. Two calls can both pass it before
            // either task starts, so putIfAbsent inside the task decides which one runs.
            val previous = runningHosts.putIfAbsent(host, headerValue)
            if (previous == null || previous.isEmpty()) {
                // 执行命令
                try {
                    executeCommands(url, commands)
                } finally {
                    runningHosts.remove(host)
                }
            }
        }
    }

    private fun executeCommands(url: Uri, commands: List<String>) {
        // Not null here, because handleCommandHeader already returned on an empty host.
        val host = url.host!!
        val forceLocalDns = preferences.getBoolean("gslb_force_local_dns_" + host, false)
        logger.d("Glsb Command Handler", "origin commands is $commands")
        logger.d(
            "Glsb Command Handler",
            "forceLocalDns status: $forceLocalDns, hostVersion:${getHostVersion(host)}, global version:${getGlobalVersion()}"
        )
        // The tracker starts from the persisted versions and treats HTTP DNS as open unless local
        // DNS is currently forced for this host.
        val tracker = CommandTracker(getHostVersion(host), getGlobalVersion(), host, !forceLocalDns)
        val infos = ArrayList<CommandInfo>()
        for (cmd in commands) {
            // Each entry has the form cmd,version,args..., so 3,42,a,b becomes CommandInfo(3, 42,
            // [a, b]). Trailing empty fields are dropped, so 1,9, gives an empty argument list.
            // Entries with fewer than two fields, or with a non-numeric code or version, are
            // skipped.
            val split = cmd.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            var commandInfo: CommandInfo? = null
            val cmdValue = if (split.size >= 2) split[0].toIntOrNull() else null
            val versionValue = if (split.size >= 2) split[1].toLongOrNull() else null
            if (cmdValue != null && versionValue != null) {
                val mutableList = split.toMutableList()
                commandInfo = CommandInfo(
                    cmdValue,
                    versionValue,
                    mutableList.run {
                        this.removeAt(0)
                        this.removeAt(0) // 去掉下标为1的参数
                        this
                    }
                )
            }
            commandInfo?.let { infos.add(commandInfo) }
        }

        // Ascending order matters: the tracker rejects any version not above its counter, so
        // seeing version 9 before 8 would cause the 8 to be dropped.
        infos.sortedWith(VersionComparator<CommandInfo>()).forEach { tracker.addCommand(it) }

        /*
            执行命令：获取最终的全局命令，更新global version
         */
        val globalCommands = tracker.getGlobalCommands()
        logger.d("Glsb Command Handler", "available global commands is $globalCommands")
        for (globalCommand in globalCommands) {
            executeGlobalCommand(host, globalCommand)
        }
        val hostCommands = tracker.getHostCommands()
        logger.d("Glsb Command Handler", "available host commands is $hostCommands")
        for (hostCommand in hostCommands) {
            executeHostCommand(host, hostCommand)
        }
    }


    /**
     * Only CMD_RESET_DN_LIST_5 does anything here. Its version is stored only if checkReady
     * returns true; otherwise the old global version keeps being reported.
     */
    private fun executeGlobalCommand(host: String, info: CommandInfo) {
        logger.d("Glsb Command Handler", "execute Global Command:${commandName(info.cmd)} info:$info")
        synchronized(lock) {
            when (info.cmd) {
                CommandKinds.CMD_RESET_DN_LIST_5 -> {
                    if (httpDnsCore.checkReady(true, true)) {
                        saveGlobalVersion(preferences, info.version)
                    }
                }
            }

        }
    }

    private fun executeHostCommand(host: String, info: CommandInfo) {
        // Host commands for hosts outside the white list are logged and skipped without touching
        // the stored version.
        if (!httpDnsCore.isWhiteListed(host)) {
            logger.d("Glsb Command Handler", "ignore host cmd by not in the white list")
            return
        }
        logger.d("Glsb Command Handler", "will execute host cmd:${commandName(info.cmd)} info:$info")
        var executeResult = false
        when (info.cmd) {
            // 1. 重新请求更新 dn 单元集
            CommandKinds.CMD_RESET_DN_UNIT_SET_1 -> {
                executeResult = httpDnsCore.refreshHostAsync(host, true)
            }
            // 2. 本地域名解析
            CommandKinds.CMD_FORCE_LOCAL_DNS_2 -> {
                executeResult = true
                preferences.edit().putBoolean("gslb_force_local_dns_" + host, true).apply()
            }
            // 3. 重置 ip 列表
            CommandKinds.CMD_RESET_IP_LIST_3 -> {
                executeResult = httpDnsCore.refreshHost(host, true)
            }
            // 4. 直连
            CommandKinds.CMD_DIRECT_DN_UNIT_SET_4 -> {
                // Needs at least three arguments, but only the first is passed on, with an expiry
                // one hour (3,600,000 ms) from now.
                if ((info.args?.size).default() >= 3) {
                    executeResult =
                        httpDnsCore.updateDnSet(
                            host,
                            info.args!![0].default(),
                            TimeUtil.currentTime() + 60 * 60 * 1000L,
                            DnsType.TYPE_HTTP.value().toString(),
                            true
                        )
                }
            }
            CommandKinds.CMD_RESUME_HTTP_DNS_6 -> {
                executeResult = true
                preferences.edit().putBoolean("gslb_force_local_dns_" + host, false).apply()
            }
        }
        // The host version advances only on success, so a failed command leaves the older version
        // in the TAP-GSLB header.
        if (executeResult)
            saveHostVersion(preferences, host, info.version)

    }

    /**
     * Orders by ascending version; the casts assume the comparator is only used with CommandInfo.
     */
    class VersionComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = (o1 as CommandInfo).version.compareTo((o2 as CommandInfo).version)
    }

    /**
     * Returns 0 until a global command has been applied.
     */
    fun getGlobalVersion(): Long {
        return preferences.getLong(GLOBAL_VERSION_KEY, 0)
    }
}
