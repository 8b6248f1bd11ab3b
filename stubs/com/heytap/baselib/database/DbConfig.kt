// Stand-in for the baselib database config: file name, schema version and entity classes (one table each).
package com.heytap.baselib.database

class DbConfig(val dbName: String, val dbVersion: Int, val tables: Array<Class<*>>)
