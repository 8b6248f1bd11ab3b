package com.heytap.okhttp.interceptor

import com.heytap.common.event.ICall
import com.heytap.nearx.okhttp3.Call

/**
 * The call as event receivers see it.
 */
class CallWrapper(val call: Call) : ICall
