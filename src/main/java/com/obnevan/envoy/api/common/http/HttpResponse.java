/*
 * Serializable holder for a device's HTTP answer: body bytes, content type, status code and
 * headers, all kept as given.
 */
package com.obnevan.envoy.api.common.http;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] content;
    private final String contentType;
    private final int status;
    private final Map<String, String> headers;

    public HttpResponse(byte[] content, String contentType, int status, Map<String, String> headers) {
        this.content = content;
        this.contentType = contentType;
        this.status = status;
        this.headers = headers;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // The body is always decoded as UTF-8, whatever contentType says, so a binary body or one
        // in another charset prints with replacement characters.
        return status + " " + new String(content, StandardCharsets.UTF_8);
    }
}
