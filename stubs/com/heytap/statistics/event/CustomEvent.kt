// Stand-in for the older statistics library's event: category, id and a copy of the params.
package com.heytap.statistics.event

class CustomEvent(val categoryId: String, val eventId: String, params: Map<String, String>) {
    val params: Map<String, String> = LinkedHashMap(params)
}
