package ru.bratero.freelance.hetzner.client

import com.fasterxml.jackson.core.type.TypeReference
import java.io.IOException
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.util.EntityUtils
import ru.bratero.freelance.hetzner.util.JacksonUtils

/**
 * Reads the whole body as UTF-8 and closes the response, also when reading fails, so the response
 * cannot be read again afterwards.
 */
fun CloseableHttpResponse.readAsString(): String {
    return try {
        entity.content.readBytes().toString(Charsets.UTF_8)
            .also { EntityUtils.consumeQuietly(entity) }
    } finally {
        close()
    }
}

inline fun <T> CloseableHttpClient.execute(req: HttpUriRequest, tr: TypeReference<T>): T {
    val response: CloseableHttpResponse = execute(req)

    val str: String = try {
        response.readAsString()
    } catch (e: IOException) {
        throw CantReadResponsePayload(req, response, e)
    }

    // Read and parse failures are wrapped separately so a malformed body can be reported together
    // with the raw text in str.
    return try {
        JacksonUtils.mapper.readValue(str, tr)
    } catch (e: Exception) {
        throw CantParseJsonException(req, response, str, e)
    }
}
