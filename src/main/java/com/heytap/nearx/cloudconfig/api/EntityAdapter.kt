/*
 * Gives the adapter package's CallAdapter, with the same type parameters, the name EntityAdapter.
 */
package com.heytap.nearx.cloudconfig.api

typealias EntityAdapter<R, T> = com.heytap.nearx.cloudconfig.adapter.CallAdapter<R, T>
