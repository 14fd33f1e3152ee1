/*
 * Sends a text body by POST through Volley and passes the reply, read as UTF-8 text, to the
 * listener given at construction; failures go to the error listener handed to the base Request.
 */
package com.obterex.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

/**
 * POSTs a raw text body and hands on the reply's text.
 */
public class ObterexStringRequest extends Request<String> {

    private final String body;
    private final Response.Listener<String> listener;

    public ObterexStringRequest(String url, String body,
                                Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no body bytes; otherwise the text goes as UTF-8, matching the charset
        // named in getBodyContentType.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decodes as UTF-8 whatever charset the reply's headers name.
        String text = new String(response.data, StandardCharsets.UTF_8);
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
