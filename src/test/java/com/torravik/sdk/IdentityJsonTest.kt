package com.torravik.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityJsonTest {

    @Test
    fun missingOrMistypedRequiredKeyIsABadResponse() {
        val response = JSONObject("""{"available":"yes","expires_in":"3600","username":7}""")
        val reads = listOf<() -> Any>(
            { requiredString(response, "password") },
            { requiredString(response, "username") },
            { requiredInt(response, "expires_in") },
            { requiredBoolean(response, "available") },
        )
        for (read in reads) {
            assertEquals("bad_response", assertThrows(IdentityException::class.java) { read() }.code)
        }
    }
}
