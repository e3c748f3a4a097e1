/*
 * Checks that readHttpResponse closes the response even when parsing its body throws.
 */
package ru.bratero.freelance.hetzner.util

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.type.TypeReference
import org.apache.http.HttpResponse
import org.apache.http.HttpVersion
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.entity.StringEntity
import org.apache.http.message.BasicHttpResponse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JacksonUtilsTest {

    @Test
    fun `a response body that is not JSON still closes the response`() {
        var closed = false
        // The test response delegates everything to a BasicHttpResponse with status 502 and
        // overrides close to record the call.
        val response = object : CloseableHttpResponse, HttpResponse by BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "Bad Gateway") {
            override fun close() {
                closed = true
            }
        }
        response.entity = StringEntity("<html>Bad Gateway</html>")

        // The HTML body cannot be parsed as JSON, so the JsonParseException passes through to the
        // test.
        assertThrows<JsonParseException> { JacksonUtils.readHttpResponse(response, object : TypeReference<Map<String, *>>() {}) }
        assertTrue(closed)
    }
}
