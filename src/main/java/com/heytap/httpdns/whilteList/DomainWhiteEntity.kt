package com.heytap.httpdns.whilteList

import com.heytap.baselib.database.annotation.DbField

/**
 * One white-listed host; the host is unique, so inserting it again replaces the row.
 */
class DomainWhiteEntity(@DbField(unique = true) val host: String = "") {
    /**
     * No equals is defined, so entities compare by identity; compare their hosts instead.
     */
    override fun toString(): String = "DomainWhiteEntity(host=$host)"
}
