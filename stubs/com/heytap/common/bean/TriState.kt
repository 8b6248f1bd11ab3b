// Stand-in for the network stack's per-request switch: NONE leaves the choice to the client.
package com.heytap.common.bean

enum class TriState { NONE, TRUE, FALSE }
