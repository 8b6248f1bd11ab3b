package com.heytap.nearx.cloudconfig.bean

/** Config types: 1 a database, 2 a single file, 3 a directory bundle. */
object ConfigStatus {
    /**
     * These compare the raw code, so any other value is neither.
     */
    fun isDatabase(type: Int) = type == 1

    fun isFile(type: Int) = type == 2
}
