// Stand-in for the network stack's call handle, as event receivers see it.
package com.heytap.common.event

interface ICall
