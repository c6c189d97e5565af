package io.predict.sdk.network.lib.toolbox;

import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import io.predict.sdk.network.lib.PTRequestQueue;

import java.util.concurrent.Executor;

public class PTVolley {

    /**
     * Answers are handed over on the network thread, so a caller that blocks on a future gets its
     * answer whether or not the main thread is free.
     */
    public static PTRequestQueue newRequestQueue(Context context) {
        PTRequestQueue queue = new PTRequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 4,
                new ExecutorDelivery(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                }));
        queue.start();
        return queue;
    }
}
