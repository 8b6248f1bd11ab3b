/*
 * Release or test environment; TEST makes CloudConfig.isDebug true.
 */
package com.heytap.nearx.cloudconfig

enum class ApiEnv {
    RELEASE, TEST;

    fun isTest(): Boolean = this == TEST
}
