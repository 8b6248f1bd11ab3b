/*
 * Source hook run on each subscription, given the subscriber's value callback.
 */
package com.heytap.nearx.cloudconfig.subscribe

interface OnSubscribe<T> {
    fun subscribe(subscriber: (T) -> Unit)
}
