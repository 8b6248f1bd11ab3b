// Stand-in for the network stack's device cipher; here it supplies the device fields (it is the HttpComponent).
package com.heytap.common.cipher

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.heytap.common.Logger
import com.heytap.common.interfaces.HttpComponent
import java.util.Locale

class DeviceCipher(private val context: Context, private val logger: Logger, key: String) : HttpComponent {

    override val carrier: String
        get() = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator.orEmpty()

    override val adg: String = ""

    override val version: String by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (e: Exception) {
            logger.warn("DeviceCipher", "no package info", e)
            ""
        }
    }

    override val region: String
        get() = Locale.getDefault().country

    override val model: String
        get() = Build.MODEL.orEmpty()
}
