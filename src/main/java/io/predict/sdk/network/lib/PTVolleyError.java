package io.predict.sdk.network.lib;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * A failed request as ServerCalls sees it; networkResponse is null when no answer came.
 */
public class PTVolleyError extends VolleyError {

    public PTVolleyError(NetworkResponse response) {
        super(response);
    }
}
