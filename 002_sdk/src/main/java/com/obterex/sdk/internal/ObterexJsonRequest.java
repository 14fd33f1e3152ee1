/*
 * Volley request that posts the given params as a form (POST unless another method is passed) and
 * adds an Authorization header only after setAuth has given it a value. The reply body is decoded
 * in the charset its headers name, UTF-8 by default, and parsed as a JSON object. The network time
 * is added under "network_time_ms" before the object goes to the listener, and a body that cannot
 * be parsed goes to the error listener as a ParseError.
 */
package com.obterex.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A request whose reply is a JSON object. The params go as a form; the reply gets the time the
 * network took as "network_time_ms".
 */
public class ObterexJsonRequest extends Request<JSONObject> {

    /**
     * Returned as it is by getParams; Volley encodes these into the body for methods that carry
     * one, such as POST.
     */
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private String auth;

    public ObterexJsonRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, params, listener, errorListener);
    }

    public ObterexJsonRequest(int method, String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    /**
     * The value of the Authorization header.
     */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A null auth sends no Authorization header; each call builds a new map.
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            // Overwrites any "network_time_ms" the server itself sent.
            json.put("network_time_ms", response.networkTimeMs);
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
