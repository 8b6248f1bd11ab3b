/*
 * Bundles the context, logger, preferences, device info and executor into one final holder that
 * the HTTP DNS managers take instead of separate arguments.
 */
package com.heytap.httpdns.env;

import android.content.Context;
import android.content.SharedPreferences;
import com.heytap.common.Logger;
import com.heytap.common.iinterface.IDevice;
import java.util.concurrent.ExecutorService;

/**
 * What the HTTP DNS parts share: context, logger, preferences, device fields and the executor.
 */
public class DeviceResource {
    private final Context context;
    private final Logger logger;
    private final SharedPreferences preferences;
    /**
     * deviceInfo.carrier keys DnsListManager's cache and filters ServerHostManager's stored
     * servers; deviceInfo.adg is stored with each unit set.
     */
    private final IDevice deviceInfo;
    private final ExecutorService executor;

    public DeviceResource(Context context, Logger logger, SharedPreferences preferences, IDevice deviceInfo,
                          ExecutorService executor) {
        this.context = context;
        this.logger = logger;
        this.preferences = preferences;
        this.deviceInfo = deviceInfo;
        this.executor = executor;
    }

    public Context getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * WhiteListManager keeps its last fetch time here.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    public IDevice getDeviceInfo() {
        return deviceInfo;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
