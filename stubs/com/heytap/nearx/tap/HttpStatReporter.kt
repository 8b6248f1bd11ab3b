// Stand-in for the client fork's own statistics listener; what it reports is not known, so it reports nothing.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

class HttpStatReporter(@Suppress("unused") private val helper: HttpStatHelper) : EventListener()
