package com.heytap.nearx.cloudconfig.cache

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.task.CloudTask

/** What the update task asks of its data source. */
internal interface ConfigCallback {
    /**
     * Called once per item; the task receives that item's stage reports.
     */
    fun createTask(configItem: ConfigItem): CloudTask

    fun reportEvent(context: Context, categoryId: String, eventId: String, map: MutableMap<String, String>)

    fun logError(msg: String, throwable: Throwable)
}
