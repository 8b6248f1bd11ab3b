/*
 * Filters a batch of commands, fed in ascending version order, down to the host and global
 * commands still worth running. Each addCommand call checks the version against one of two
 * counters and advances it, then updates the lists. The flag lastOpenHttpDns decides which host
 * commands are kept.
 */
package com.heytap.httpdns.command

class CommandTracker(
    var hostVersion: Long,
    var globalVersion: Long,
    val host: String,
    var lastOpenHttpDns: Boolean
) {

    private val hostCommands = ArrayList<CommandInfo>()
    private val globalCommands = ArrayList<CommandInfo>()

    fun addCommand(commandInfo: CommandInfo) {
        val cmd = commandInfo.cmd
        val version = commandInfo.version
        val args = commandInfo.args

        // A command is accepted only if its version is strictly above the matching counter, so
        // repeats and stale versions are dropped. For example, with hostVersion 5, versions 5 and
        // 4 return here, while 6 passes and becomes the new counter.
        if (CommandKinds.isGlobal(cmd)) {
            if (version <= globalVersion) {
                return
            }
            globalVersion = version
        } else {
            if (version <= hostVersion) {
                return
            }
            hostVersion = version
        }

        when (cmd) {
            CommandKinds.CMD_RESET_DN_LIST_5 -> {
                // Because input arrives in ascending order, this removes earlier entries of the
                // same code, so only the newest one survives.
                globalCommands.removeAll { it.cmd == cmd && it.version <= version }
                globalCommands.add(CommandInfo(cmd, version, args))
            }
            CommandKinds.CMD_RESET_DN_UNIT_SET_1 -> {
                if (lastOpenHttpDns) {
                    hostCommands.add(CommandInfo(cmd, version, args))
                }
            }
            CommandKinds.CMD_RESET_IP_LIST_3, CommandKinds.CMD_DIRECT_DN_UNIT_SET_4 -> {
                if (lastOpenHttpDns) {
                    hostCommands.removeAll { it.cmd == cmd && it.version <= version }
                    hostCommands.add(CommandInfo(cmd, version, args))
                }
            }
            // Forcing local DNS drops every host command queued so far and closes the flag, so
            // later 1, 3 and 4 commands are skipped until a 6 reopens it.
            CommandKinds.CMD_FORCE_LOCAL_DNS_2 -> {
                lastOpenHttpDns = false
                hostCommands.clear()
                hostCommands.add(CommandInfo(cmd, version, args))
            }
            CommandKinds.CMD_RESUME_HTTP_DNS_6 -> {
                lastOpenHttpDns = true
                hostCommands.add(CommandInfo(cmd, version, args))
            }
            else -> // 命令错误
                return
        }

    }

    fun getHostCommands(): List<CommandInfo> {
        return hostCommands.toList()
    }

    fun getGlobalCommands(): List<CommandInfo> {
        return globalCommands.toList()
    }

}
