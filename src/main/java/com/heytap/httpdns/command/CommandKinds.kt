package com.heytap.httpdns.command

/**
 * Command numbers of the TAP-GSLB response header.
 */
object CommandKinds {
    /**
     * These values are the numbers carried in the header, so they cannot be renumbered. Each name
     * ends with its value.
     */
    const val CMD_RESET_DN_UNIT_SET_1 = 1
    const val CMD_FORCE_LOCAL_DNS_2 = 2
    const val CMD_RESET_IP_LIST_3 = 3
    const val CMD_DIRECT_DN_UNIT_SET_4 = 4
    const val CMD_RESET_DN_LIST_5 = 5
    const val CMD_RESUME_HTTP_DNS_6 = 6

    /** Only the white list reset is global; the others act on one host. */
    fun isGlobal(cmd: Int): Boolean = cmd == CMD_RESET_DN_LIST_5
}
