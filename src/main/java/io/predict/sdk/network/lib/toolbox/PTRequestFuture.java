/*
 * Lets a caller wait synchronously for a request. The same object is passed as both listener and
 * error listener, and its callbacks feed a Volley RequestFuture that get() waits on.
 */
package io.predict.sdk.network.lib.toolbox;

import com.android.volley.toolbox.RequestFuture;

import io.predict.sdk.network.lib.PTResponse;
import io.predict.sdk.network.lib.PTVolleyError;

import java.util.concurrent.ExecutionException;

/**
 * Blocks get() until the request answers; a failure is thrown with its PTVolleyError as cause.
 */
public class PTRequestFuture<T> implements PTResponse.Listener<T>, PTResponse.ErrorListener {

    private final RequestFuture<T> mFuture = RequestFuture.newFuture();

    public static <E> PTRequestFuture<E> newFuture() {
        return new PTRequestFuture<>();
    }

    /**
     * Waits with no timeout, and a failure surfaces as an ExecutionException.
     */
    public T get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    @Override
    public void onResponse(T response) {
        mFuture.onResponse(response);
    }

    @Override
    public void onErrorResponse(PTVolleyError error) {
        mFuture.onErrorResponse(error);
    }
}
