/*
 * Volley's RequestQueue under this package's name, built from the four parts given.
 */
package io.predict.sdk.network.lib;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;

public class PTRequestQueue extends RequestQueue {

    /**
     * As with any RequestQueue, requests are dispatched only after start() is called, on
     * threadPoolSize network threads.
     */
    public PTRequestQueue(Cache cache, Network network, int threadPoolSize, ResponseDelivery delivery) {
        super(cache, network, threadPoolSize, delivery);
    }
}
