// Stand-in for the baselib database write interface; `where` is raw SQL, "" means every row.
package com.heytap.baselib.database

import android.content.ContentValues

interface ITapDatabase {
    fun insert(list: List<Any>, type: InsertType): Array<Long>?
    fun delete(where: String, c: Class<*>): Int
    fun update(values: ContentValues, where: String, c: Class<*>): Int

    enum class InsertType {
        TYPE_INSERT_REPLACE_ON_CONFLICT
    }
}
