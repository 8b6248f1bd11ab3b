// Stand-in for the client fork's route failure; the OkHttp-based stand-in throws the plain connect error.
package com.heytap.nearx.tap

import java.io.IOException

class RouteException(cause: IOException) : RuntimeException(cause)
