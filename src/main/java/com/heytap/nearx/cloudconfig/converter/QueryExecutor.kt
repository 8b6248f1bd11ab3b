package com.heytap.nearx.cloudconfig.converter

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Shapes the rows of a query into the method's return value. */
interface QueryExecutor {
    fun <ResultT, ReturnT> query(queryParams: QueryParams, list: List<ResultT>?): ReturnT?

    companion object {
        private val default = object : QueryExecutor {
            /** The list for a List entity type, otherwise its first element or the default value. */
            @Suppress("UNCHECKED_CAST")
            override fun <ResultT, ReturnT> query(queryParams: QueryParams, list: List<ResultT>?): ReturnT? =
                if (queryParams.types.getOrNull(1) == List::class.java) (list ?: emptyList<ResultT>()) as ReturnT?
                else (list?.firstOrNull() ?: queryParams.getDefaultValue()) as ReturnT?
        }

        // Always the same instance; it keeps no state.
        fun defaultExecutor(): QueryExecutor = default
    }
}
