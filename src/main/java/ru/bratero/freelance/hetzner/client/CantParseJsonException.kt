/*
 * Signals a billing reply whose JSON can't be mapped, with the method, URI, status code and full
 * raw body in its message.
 */
package ru.bratero.freelance.hetzner.client

import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpUriRequest

class CantParseJsonException(req: HttpUriRequest, val response: CloseableHttpResponse, body: String, cause: Throwable)
    : Exception("Cannot parse ${req.method} ${req.uri} (RC=${response.statusLine.statusCode}) response JSON. " +
        "Received content:\n$body", cause)
