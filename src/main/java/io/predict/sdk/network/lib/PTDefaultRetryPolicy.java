/*
 * Volley's DefaultRetryPolicy, taking the same three arguments.
 */
package io.predict.sdk.network.lib;

import com.android.volley.DefaultRetryPolicy;

public class PTDefaultRetryPolicy extends DefaultRetryPolicy {

    /**
     * Volley grows the timeout by the multiplier on each retry: 2500 ms with 1.0 becomes 5000 ms.
     */
    public PTDefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
