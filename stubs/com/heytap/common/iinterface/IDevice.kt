// Stand-in for the network stack's device information.
package com.heytap.common.iinterface

interface IDevice {
    val carrier: String
    val adg: String
    val version: String
    val region: String
    val model: String
}
