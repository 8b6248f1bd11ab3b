/*
 * Adapter chosen when no tracking backend is available; track discards every event.
 */
package com.heytap.nearx.track.adapter

internal class NoOpTrackAdapter : TrackAdapter() {
    override fun track(appId: Int, categoryId: String, eventId: String) {
        // do nothing
    }
}
