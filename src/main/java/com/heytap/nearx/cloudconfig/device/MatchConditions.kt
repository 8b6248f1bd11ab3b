package com.heytap.nearx.cloudconfig.device

import android.content.Context
import android.os.Build
import java.util.Locale

/** The device and app fields a check-update request is matched on, plus custom extras. */
data class MatchConditions(
    val deviceId: String,
    val brand: String,
    val osVersionCode: Int,
    val osVersion: String,
    val appVersion: String,
    val appPackage: String,
    val sdkVersionCode: Int,
    val sdkVersion: String,
    val language: String,
    val width: Int,
    val height: Int,
    val extras: Map<String, String> = emptyMap()
) {
    /** Every control type is matched on the same fields. */
    fun forType(ctrlType: Int): MatchConditions = this

    fun customParams(): Map<String, String> = extras

    /**
     * Fixed keys sent with each request; extras stay apart in customParams.
     */
    fun baseParams(): Map<String, String> = mapOf(
        "brand" to brand, "osVersion" to osVersion, "appVersion" to appVersion,
        "packageName" to appPackage, "sdkVersion" to sdkVersion, "language" to language
    )

    companion object {
        /** No device id is read, so it stays empty; the sdk version is the one sent as cloudConfigVersion. */
        fun create(context: Context): MatchConditions {
            val metrics = context.resources.displayMetrics
            // versionName may be null; it is then sent as an empty string.
            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            return MatchConditions(
                "", Build.BRAND, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, appVersion, context.packageName,
                20303, "2.3.3", Locale.getDefault().toLanguageTag(), metrics.widthPixels, metrics.heightPixels
            )
        }
    }
}
