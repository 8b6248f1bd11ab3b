package com.heytap.trace

import android.os.Build
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Completes each segment with the app and device fields and keeps it (and logs it).
 */
class TraceWriter(private val settingsStore: SettingsStore) {
    val segments = CopyOnWriteArrayList<TraceSegment>()

    fun write(segment: TraceSegment) {
        segment.appPackage = settingsStore.appPackage
        segment.appVersion = settingsStore.appVersion
        segment.brand = Build.BRAND
        segment.model = Build.MODEL
        segments.add(segment)
        Log.d("TraceWriter", segment.toString())
    }
}
