/*
 * Adapts a Volley JSON request to this package's callbacks. A body given as a JSONObject is turned
 * into its string form, and the answer bytes are parsed back into a JSONObject. Volley's own
 * listeners are wrapped, so success and failure reach PTResponse listeners instead.
 */
package io.predict.sdk.network.lib.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import io.predict.sdk.network.lib.PTResponse;
import io.predict.sdk.network.lib.PTVolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A request with a JSON body whose answer is a JSON object. Every failure reaches the error
 * listener as a PTVolleyError.
 */
public class PTJsonObjectRequest extends JsonRequest<JSONObject> {

    public PTJsonObjectRequest(int method, String url, JSONObject body,
                               PTResponse.Listener<JSONObject> listener, PTResponse.ErrorListener errorListener) {
        // A null body stays null instead of being turned into text.
        this(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    public PTJsonObjectRequest(int method, String url, String body,
                               final PTResponse.Listener<JSONObject> listener, final PTResponse.ErrorListener errorListener) {
        super(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure is rewrapped here, including a ParseError from
                // parseNetworkResponse. networkResponse is null when no answer came, and the
                // original error is kept as the cause.
                PTVolleyError ptError = new PTVolleyError(error.networkResponse);
                ptError.initCause(error);
                errorListener.onErrorResponse(ptError);
            }
        });
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are read as UTF-8 whatever charset the headers name. Any parse failure,
            // such as an empty body, becomes a ParseError that goes to the error listener.
            String json = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
