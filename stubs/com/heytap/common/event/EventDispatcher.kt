// Stand-in for the network stack's call event fan-out: hands each event to the registered receivers in order.
package com.heytap.common.event

import com.heytap.common.CallEvent
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher {
    fun interface Receiver {
        fun onEvent(event: CallEvent, call: ICall, args: Array<out Any>)
    }

    private val receivers = CopyOnWriteArrayList<Receiver>()

    fun register(receiver: Receiver) {
        receivers.add(receiver)
    }

    fun dispatch(event: CallEvent, call: ICall, vararg args: Any) {
        // A receiver that throws must not break the call or the receivers after it.
        receivers.forEach { runCatching { it.onEvent(event, call, args) } }
    }
}
