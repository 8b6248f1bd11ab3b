// Stand-in for the ad SDK's service: records skips, reports and tracking events instead of sending them.
package com.ixtavio.mobad.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdService {
    /** One recorded request: the ad position, the event name and its parameters. */
    public static final class Event {
        public final String posId;
        public final String name;
        public final Map<String, String> params;

        Event(String posId, String name, Map<String, String> params) {
            this.posId = posId;
            this.name = name;
            this.params = params;
        }
    }

    private static AdService sInstance;

    private int mSkipCount;
    private final List<Event> mReports = new CopyOnWriteArrayList<>();
    private final List<Event> mTracks = new CopyOnWriteArrayList<>();

    public static synchronized AdService getInstance() {
        if (sInstance == null) {
            sInstance = new AdService();
        }
        return sInstance;
    }

    /** Drops the instance and all it recorded. */
    public static synchronized void reset() {
        sInstance = null;
    }

    public synchronized void handleSkip() {
        mSkipCount++;
    }

    public synchronized int getSkipCount() {
        return mSkipCount;
    }

    public void report(String posId, String name, Map<String, String> params) {
        mReports.add(new Event(posId, name, params));
    }

    public void track(String posId, String name, Map<String, String> params) {
        mTracks.add(new Event(posId, name, params));
    }

    public List<Event> getReports() {
        return mReports;
    }

    public List<Event> getTracks() {
        return mTracks;
    }
}
