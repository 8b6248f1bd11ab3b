package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Writes one argument of a service method into the query. */
abstract class ParamHandler<T> {
    /**
     * Gets the raw argument, which may be null.
     */
    abstract fun handle(params: QueryParams, value: T?)
}
