/*
 * Checks that the endpoint functions return ApiEndpoint.apiUrl, both as a one-item list and for
 * any region, and that decodeUtf8 and decodeBytes give the same result for the same input.
 */
package com.heytap.taphttp.endpoint

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class EndpointTest {
    @Test
    fun endpointFunctionsHandOutTheObjectsUrls() {
        assertEquals(listOf(ApiEndpoint.apiUrl), getApiEndpoints())
        assertSame(ApiEndpoint.apiUrl, getApiEndpointFor("any region"))
        assertEquals(decodeUtf8(BrandCodes.brandCode2), decodeBytes(BrandCodes.brandCode2))
    }
}
