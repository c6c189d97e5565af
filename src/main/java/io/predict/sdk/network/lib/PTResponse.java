/*
 * Callback types through which a request reports either its parsed answer or its failure.
 */
package io.predict.sdk.network.lib;

public class PTResponse {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(PTVolleyError error);
    }
}
