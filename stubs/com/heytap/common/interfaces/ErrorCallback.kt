// Stand-in for the network stack's error sink component, implemented by the app.
package com.heytap.common.interfaces

interface ErrorCallback {
    fun onError(msg: String, throwable: Throwable)
}
