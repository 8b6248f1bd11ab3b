// Stand-in for the network stack's random helper.
package com.heytap.common.util

import java.util.concurrent.ThreadLocalRandom

object RandomUtils {
    /** Uniform in [0, bound). */
    fun nextInt(bound: Int): Int = ThreadLocalRandom.current().nextInt(bound)
}
