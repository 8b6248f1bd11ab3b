/*
 * Answers entity queries from a database file named after the last segment of the trace's config
 * path. Each row's data1 to data20 columns are mapped into a CoreEntity with id 0. The database is
 * opened lazily inside each query and closed when the last running query finishes, which
 * activeQueryCount tracks under the instance lock. log switches to a new database file when it
 * exists and, on version -1, schedules a state callback instead. It then writes the version and
 * path back into the trace, where the next open reads them. Config types that are not databases
 * always yield an empty list.
 */
package com.heytap.nearx.cloudconfig.converter

import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.cloudconfig.adapter.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.log.CloudLogger
import com.heytap.nearx.cloudconfig.subscribe.Scheduler
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * CoreEntity db provider.
 * Retrieves data from the database.
 */
internal class EntityDbProvider(
    private val context: Context,
    private val configTrace: ConfigTrace
) : Logger<CoreEntity> {

    private val logTag = "EntityDBProvider"

    @Volatile
    private var database: TapDatabase? = null

    /**
     * ensureOpen recomputes this from configTrace.configPath before each open.
     */
    private var dbName: String = getFileName(configTrace.configPath)

    /**
     * Counts queries between their increment and the decrement in finally; the database closes
     * when it reaches zero.
     */
    private val activeQueryCount: AtomicInteger = AtomicInteger(0)

    override fun queryEntities(queryParams: QueryParams): List<CoreEntity> {
        if (!ConfigStatus.isDatabase(configTrace.configType)) {
            return emptyList()
        }
        try {
            // The counter is raised before opening so a query that is still running keeps the
            // database open while another one finishes; the lock keeps a closing query from
            // closing it between the two.
            synchronized(this) {
                activeQueryCount.incrementAndGet()
                ensureOpen()
            }
            // A null database, a null result and an empty result all end as an empty list.
            return database?.queryContent(
                toQueryParam(queryParams), CoreEntity::class.java
            )?.takeIf {
                it.isNotEmpty()
            }?.map {
                CoreEntity(
                        0L,
                        it.getAsString("data1"),
                        it.getAsString("data2"),
                        it.getAsString("data3"),
                        it.getAsString("data4"),
                        it.getAsString("data5"),
                        it.getAsString("data6"),
                        it.getAsString("data7"),
                        it.getAsString("data8"),
                        it.getAsString("data9"),
                        it.getAsString("data10"),
                        it.getAsString("data11"),
                        it.getAsString("data12"),
                        it.getAsString("data13"),
                        it.getAsString("data14"),
                        it.getAsString("data15"),
                        it.getAsString("data16"),
                        it.getAsString("data17"),
                        it.getAsString("data18"),
                        it.getAsString("data19"),
                        it.getAsString("data20")
                )
            } ?: emptyList()
        } catch (t: Exception) {
            // The exception is only logged, and the method then returns an empty list.
            CloudLogger.error(logTag, "queryEntities error ,message : ${t.message}")
        } finally {
            synchronized(this) {
                activeQueryCount.decrementAndGet()
                // With two overlapping queries, the first to finish sees a count of 1 and leaves
                // the database open for the other.
                if (activeQueryCount.get() <= 0) closeDatabase()
            }
        }
        return emptyList()
    }

    override fun log(configId: String, version: Int, path: String) {
        val newDbName = getFileName(path)
        // newDb is null for an empty name or for the current name, so such a path falls through to
        // the version check.
        val newDb = if (newDbName.isEmpty() || newDbName == dbName) null
        else context.getDatabasePath(newDbName)

        if (newDb != null && newDb.exists()) {
            dbName = newDbName
        } else if (version == -1) {
            Scheduler.execute(Runnable {
                configTrace.stateListener.onChanged(configId, 1, File(path))
            })
        }
        // Written back even when dbName stayed unchanged, so the next ensureOpen derives its name
        // from this path.
        if (configTrace.configVersion != version || configTrace.configPath != path) {
            configTrace.configVersion = version
            configTrace.configPath = path
        }
    }

    private fun buildParam(operator: String, args: Map<String, String>): QueryParam {
        // Keys a and b with "=" give "a = ? and b = ?". The values fill the placeholders in the
        // map's iteration order, and LIKE wraps each value as "%v%".
        val where =
            args.keys.joinToString(separator = " $operator ? and ") + " $operator ?"
        return if (operator == "LIKE") {
            QueryParam(where = where, params = args.values.map {
                "%$it%"
            }.toTypedArray())
        } else {
            QueryParam(where = where, params = args.values.toTypedArray())
        }

    }

    private fun getFileName(path: String): String {
        // "/x/cfg.db" gives "cfg.db".
        return if (path.isEmpty()) "" else File(path).name
    }

    private fun ensureOpen() {
        // Returns when the database is already open or the type is not a database.
        if (database != null || !ConfigStatus.isDatabase(configTrace.configType)) return
        dbName = getFileName(configTrace.configPath)
        if (dbName.isNotEmpty()) {
            val dbFile = context.getDatabasePath(dbName)
            // Opens when the file exists or when getDatabasePath returns null.
            if (dbFile == null || dbFile.exists()) {
                openDatabase()
            }
        }
    }

    private fun toQueryParam(queryParams: QueryParams): QueryParam {
        return when {
            // Equality parameters take precedence over LIKE parameters when both are present.
            !queryParams.equalParams.isNullOrEmpty() -> buildParam("=", queryParams.equalParams)
            !queryParams.likeParams.isNullOrEmpty() -> buildParam("LIKE", queryParams.likeParams)
            else -> QueryParam()
        }
    }

    private fun openDatabase() {
        // Double-checked under the lock; the field is @Volatile, so a second caller sees the first
        // caller's instance.
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    database = TapDatabase(
                        context, DbConfig(
                            dbName, 1,
                            arrayOf(CoreEntity::class.java)
                        )
                    )
                }
            }
        }
    }

    /**
     * Called under the lock from the finally block of queryEntities; clearing the field makes the
     * next query reopen the database.
     */
    private fun closeDatabase() {
        database?.apply {
            close()
        }
        database = null
    }
}
