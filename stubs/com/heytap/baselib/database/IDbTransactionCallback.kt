// Stand-in for the baselib database transaction callback: returning true commits.
package com.heytap.baselib.database

interface IDbTransactionCallback {
    fun onTransaction(db: ITapDatabase): Boolean
}
