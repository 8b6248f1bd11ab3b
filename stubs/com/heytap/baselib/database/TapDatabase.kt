// Stand-in for the baselib database: a small reflection ORM over android.database.sqlite.
// Each entity class is a table named after the class; its String, primitive and ByteArray fields are the columns.
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.baselib.database.annotation.DbField
import com.heytap.baselib.database.param.QueryParam
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

class TapDatabase(context: Context, config: DbConfig) : ITapDatabase {

    private class Column(val field: Field, val name: String, val sqlType: String, val unique: Boolean)

    private val tables = config.tables.distinct()

    private val helper = object : SQLiteOpenHelper(context, config.dbName, null, config.dbVersion) {
        override fun onCreate(db: SQLiteDatabase) {
            tables.forEach { db.execSQL(createSql(it)) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            tables.forEach { db.execSQL("DROP TABLE IF EXISTS ${it.simpleName}") }
            onCreate(db)
        }
    }

    @Synchronized
    fun <T> query(param: QueryParam, c: Class<T>): List<T>? {
        return cursor(param, c).use { cursor ->
            val cols = columns(c).map { it to cursor.getColumnIndex(it.name) }.filter { it.second >= 0 }
            val ctor = c.getDeclaredConstructor().apply { isAccessible = true }
            val rows = ArrayList<T>()
            while (cursor.moveToNext()) {
                val row: T = ctor.newInstance()
                cols.forEach { (col, i) -> readField(cursor, i, col.field, row) }
                rows.add(row)
            }
            rows
        }
    }

    @Synchronized
    fun queryContent(param: QueryParam, c: Class<*>): List<ContentValues>? {
        return cursor(param, c).use { cursor ->
            val rows = ArrayList<ContentValues>()
            while (cursor.moveToNext()) {
                val values = ContentValues()
                for (i in 0 until cursor.columnCount) {
                    val name = cursor.getColumnName(i)
                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> values.put(name, cursor.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> values.put(name, cursor.getDouble(i))
                        Cursor.FIELD_TYPE_STRING -> values.put(name, cursor.getString(i))
                        Cursor.FIELD_TYPE_BLOB -> values.put(name, cursor.getBlob(i))
                        else -> values.putNull(name)
                    }
                }
                rows.add(values)
            }
            rows
        }
    }

    /** Begins a transaction, commits it only if the callback returns true, and always ends it. */
    @Synchronized
    fun doTransaction(callback: IDbTransactionCallback) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            if (callback.onTransaction(this)) db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    override fun insert(list: List<Any>, type: ITapDatabase.InsertType): Array<Long>? {
        val db = helper.writableDatabase
        return list.map { db.insertWithOnConflict(it.javaClass.simpleName, null, toValues(it), SQLiteDatabase.CONFLICT_REPLACE) }
            .toTypedArray()
    }

    @Synchronized
    override fun delete(where: String, c: Class<*>): Int =
        helper.writableDatabase.delete(c.simpleName, where.ifEmpty { null }, null)

    @Synchronized
    override fun update(values: ContentValues, where: String, c: Class<*>): Int =
        helper.writableDatabase.update(c.simpleName, values, where.ifEmpty { null }, null)

    @Synchronized
    fun close() = helper.close()

    private fun cursor(param: QueryParam, c: Class<*>): Cursor =
        helper.readableDatabase.query(c.simpleName, null, param.clause, param.args, null, null, null)

    private fun toValues(obj: Any): ContentValues {
        val values = ContentValues()
        columns(obj.javaClass).forEach { col ->
            when (val v = col.field.get(obj)) {
                null -> values.putNull(col.name)
                is String -> values.put(col.name, v)
                is Int -> values.put(col.name, v)
                is Long -> values.put(col.name, v)
                is Boolean -> values.put(col.name, v)
                is Float -> values.put(col.name, v)
                is Double -> values.put(col.name, v)
                is Short -> values.put(col.name, v)
                is Byte -> values.put(col.name, v)
                is ByteArray -> values.put(col.name, v)
            }
        }
        return values
    }

    private fun readField(cursor: Cursor, i: Int, f: Field, row: Any?) {
        if (cursor.isNull(i)) {
            if (!f.type.isPrimitive) f.set(row, null)
            return
        }
        val value: Any = when (f.type) {
            String::class.java -> cursor.getString(i)
            Int::class.java, Int::class.javaObjectType -> cursor.getInt(i)
            Long::class.java, Long::class.javaObjectType -> cursor.getLong(i)
            Boolean::class.java, Boolean::class.javaObjectType -> cursor.getInt(i) != 0
            Float::class.java, Float::class.javaObjectType -> cursor.getFloat(i)
            Double::class.java, Double::class.javaObjectType -> cursor.getDouble(i)
            Short::class.java, Short::class.javaObjectType -> cursor.getShort(i)
            Byte::class.java, Byte::class.javaObjectType -> cursor.getInt(i).toByte()
            else -> cursor.getBlob(i)
        }
        f.set(row, value)
    }

    companion object {
        private val columnCache = ConcurrentHashMap<Class<*>, List<Column>>()

        private fun sqlType(t: Class<*>): String? = when (t) {
            String::class.java -> "TEXT"
            ByteArray::class.java -> "BLOB"
            Float::class.java, Float::class.javaObjectType, Double::class.java, Double::class.javaObjectType -> "REAL"
            Int::class.java, Int::class.javaObjectType, Long::class.java, Long::class.javaObjectType,
            Boolean::class.java, Boolean::class.javaObjectType, Short::class.java, Short::class.javaObjectType,
            Byte::class.java, Byte::class.javaObjectType -> "INTEGER"
            else -> null
        }

        private fun columns(c: Class<*>): List<Column> = columnCache.getOrPut(c) {
            generateSequence<Class<*>>(c) { it.superclass }.takeWhile { it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .mapNotNull { f ->
                    val type = sqlType(f.type) ?: return@mapNotNull null
                    val ann = f.getAnnotation(DbField::class.java)
                    f.isAccessible = true
                    Column(f, ann?.name?.takeIf { it.isNotEmpty() } ?: f.name, type, ann?.unique == true)
                }.toList()
        }

        private fun createSql(c: Class<*>): String {
            val cols = columns(c)
            val defs = cols.map { "${it.name} ${it.sqlType}" + if (it.unique) " UNIQUE" else "" }
            val id = if (cols.none { it.name == "_id" }) listOf("_id INTEGER PRIMARY KEY AUTOINCREMENT") else emptyList()
            return "CREATE TABLE IF NOT EXISTS ${c.simpleName} (${(id + defs).joinToString(", ")})"
        }
    }
}
