package com.heytap.trace

import android.os.Build
import android.util.Log

/**
 * Completes each segment with the app and device fields and writes it as one logcat record
 * (tag [TAG], the segment's toString).
 */
class TraceWriter(private val settingsStore: SettingsStore) {

    /**
     * These fields are overwritten every time, so values already on the segment are lost.
     */
    fun write(segment: TraceSegment) {
        segment.appPackage = settingsStore.appPackage
        segment.appVersion = settingsStore.appVersion
        segment.brand = Build.BRAND
        segment.model = Build.MODEL
        // Written at debug level, one record per segment.
        Log.d(TAG, segment.toString())
    }

    companion object {
        const val TAG = "TraceWriter"
    }
}
