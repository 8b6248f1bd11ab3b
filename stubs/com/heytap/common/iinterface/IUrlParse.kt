// Stand-in for the network stack's URL parser service (looked up through HeyCenter.getService).
package com.heytap.common.iinterface

import java.net.URI

interface IUrlParse {
    /** The parsed URL with its port filled in from the scheme when absent; null when it cannot be parsed. */
    fun parse(url: String): URI?
}
