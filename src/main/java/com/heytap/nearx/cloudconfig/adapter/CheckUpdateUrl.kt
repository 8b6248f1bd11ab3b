/*
 * Builds the check-update URL by appending a fixed path to the area's host.
 */
package com.heytap.nearx.cloudconfig.adapter

fun Area.areaUrl(): String = host() + "/v2/checkUpdate"
