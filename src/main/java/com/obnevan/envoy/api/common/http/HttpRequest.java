/*
 * Serializable description of one HTTP call, built by callers and read back through getters;
 * toString shows only the method and the path.
 */
package com.obnevan.envoy.api.common.http;

import java.io.Serializable;
import java.util.Map;

/** An HTTP request to a device: the path is sent to the device's host. */
public final class HttpRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String method;
    private final String path;
    private final Map<String, String> headers;
    /**
     * The header map and the content array are held as given, not copied, so later changes by the
     * caller show through, and the getters expose the same objects.
     */
    private final byte[] content;
    private final String mediaType;

    public HttpRequest(String method, String path, Map<String, String> headers, byte[] content, String mediaType) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.content = content;
        this.mediaType = mediaType;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return method + " " + path;
    }
}
