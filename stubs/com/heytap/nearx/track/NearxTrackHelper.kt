// Stand-in for the tracking library's entry point: only whether it has been initialised.
package com.heytap.nearx.track

object NearxTrackHelper {
    /** True once the app has initialised the library; tests set it and set it back. */
    @Volatile
    var hasInit: Boolean = false
}
