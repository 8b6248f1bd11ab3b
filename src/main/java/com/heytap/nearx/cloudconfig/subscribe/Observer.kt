/*
 * Joins a value callback with ErrorListener, which the error forwarders check for.
 */
package com.heytap.nearx.cloudconfig.subscribe

interface Observer<T> : ErrorListener, (T) -> Unit
