/*
 * Shares one Jackson mapper with Kotlin support that ignores unknown JSON properties. It reads
 * HTTP response bodies into typed values and writes values as JSON bytes. readHttpResponse owns
 * the response it is given and always consumes and closes it, even when parsing throws.
 */
package ru.bratero.freelance.hetzner.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.util.EntityUtils

object JacksonUtils {

    val mapper: ObjectMapper = ObjectMapper()
            .registerModule(KotlinModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * The TypeReference keeps generic targets such as a list of clients intact through type
     * erasure.
     */
    fun <T> readHttpResponse(response: CloseableHttpResponse, tr: TypeReference<T>): T {
        return try {
            mapper.readValue(response.entity.content, tr)
        } finally {
            // Drains unread bytes so the pooled connection can be reused, also when parsing fails.
            EntityUtils.consumeQuietly(response.entity)
            response.close()
        }
    }

    fun writeValueAsBytes(value: Any?): ByteArray {
        return mapper.writeValueAsBytes(value)
    }
}
