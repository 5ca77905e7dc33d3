/*
 * Lets Volley send its requests through OkHttp. executeRequest builds an OkHttp request from a
 * Volley Request and runs it on a copy of the shared client. The call is synchronous, on the
 * calling thread. Status, headers and the body stream then go back wrapped in Volley's
 * HttpResponse. The client given to the constructor is only cloned here, so the timeouts set for
 * one request stay on its own copy.
 */
package com.brivimex.scanApp.domain;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// Volley's http stack that sends each request through OkHttp
public class OkHttpStack extends BaseHttpStack {

    // indexed by Volley's Request.Method values
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // The copy takes this request's timeout for each of the three phases; a request with a
        // 5000 ms timeout gets 5000 ms to connect, 5000 ms to read and 5000 ms to write.
        OkHttpClient requestClient = client.clone();
        int timeoutMs = request.getTimeoutMs();
        requestClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        requestClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        requestClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(request.getUrl());
        // Copying into a new map lets the extra headers be merged without touching the request's
        // own map. When both have the same name, the additional header wins because putAll runs
        // last.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // With no body, a null RequestBody is passed on; otherwise the media type comes from the
        // request's getBodyContentType.
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        // Volley's method constants are used as indices into METHODS, so Request.Method.POST,
        // which is 1, selects "POST".
        builder.method(METHODS[request.getMethod()], requestBody);

        Response response = requestClient.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        Headers okHeaders = response.headers();
        // Headers are copied by index, so a name that occurs more than once stays as separate
        // entries.
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }
        // The body is handed over as an unread stream, and Volley reads it after this method
        // returns.
        return new HttpResponse(response.code(), responseHeaders, (int) response.body().contentLength(), response.body().byteStream());
    }
}
