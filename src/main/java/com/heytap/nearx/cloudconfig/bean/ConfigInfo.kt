/*
 * Identifies one config at one version, together with its type code.
 */
package com.heytap.nearx.cloudconfig.bean

data class ConfigInfo(val configId: String, val configType: Int, val version: Int)
