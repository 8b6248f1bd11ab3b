package com.heytap.trace

/**
 * Trace settings: the sampling ratio (0..100, the share of requests traced) and the app fields
 * written with each segment.
 */
class SettingsStore(val samplingRatio: Int, val appPackage: String, val appVersion: String)
