// Stand-in for the baselib database query parameters; callers write the clause as selection or as where.
package com.heytap.baselib.database.param

class QueryParam(
    val selection: String? = null,
    val selectionArgs: Array<String>? = null,
    where: String? = null,
    params: Array<String>? = null
) {
    internal val clause: String? = selection ?: where
    internal val args: Array<String>? = selectionArgs ?: params
}
