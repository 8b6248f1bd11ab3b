// Stand-in for the network stack's monitoring switch (a component); off until enabled.
package com.heytap.common.manager

class MonitorManager {
    @Volatile
    private var on = false

    fun setEnabled(enabled: Boolean) {
        on = enabled
    }

    fun isEnabled(): Boolean = on
}
