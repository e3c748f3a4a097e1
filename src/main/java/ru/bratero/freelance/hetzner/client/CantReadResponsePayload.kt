/*
 * Signals a billing reply whose body can't be read, naming the method, URI and status code and
 * keeping the cause.
 */
package ru.bratero.freelance.hetzner.client

import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpUriRequest

class CantReadResponsePayload(req: HttpUriRequest, response: CloseableHttpResponse, cause: Throwable)
    : Exception("Cannot read ${req.method} ${req.uri} (RC=${response.statusLine.statusCode}) response payload",
    cause)
