/*
 * HTTP kind of param: the request to send is its parameter and the response is its value;
 * getValidValue wraps any response, null included, without checking it.
 */
package com.obnevan.envoy.api.common.http;

import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

public final class HttpParam implements Param<HttpRequest, HttpResponse> {

    private static final long serialVersionUID = 1L;

    private final HttpRequest request;

    public HttpParam(HttpRequest request) {
        this.request = request;
    }

    @Override
    public HttpRequest getParameter() {
        return request;
    }

    @Override
    public ParamValue<HttpResponse> getValidValue(HttpResponse value) {
        return new ParamValue<>(value);
    }

    @Override
    public String toString() {
        return String.valueOf(request);
    }
}
