// Stand-in for the client fork's wrapped connect failure; the OkHttp-based stand-in throws the plain cause.
package com.heytap.nearx.tap

import java.io.IOException

class ConnectionFailureException(cause: IOException) : IOException(cause)
