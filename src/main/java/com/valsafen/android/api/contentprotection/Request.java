package com.valsafen.android.api.contentprotection;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A license or certificate request, which a {@link ContentProtectionIntegration} may change before
 * it is sent. The headers start as an empty mutable map.
 */
public class Request {
    private String url;
    private RequestMethod method = RequestMethod.GET;
    private Map<String, String> headers = new HashMap<>();
    @Nullable
    private byte[] body;

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Nullable
    public byte[] getBody() {
        return body;
    }

    public void setBody(@Nullable byte[] body) {
        this.body = body;
    }
}
