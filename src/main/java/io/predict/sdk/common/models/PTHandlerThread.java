/*
 * A HandlerThread that starts and hands back its looper in one call.
 */
package io.predict.sdk.common.models;

import android.os.HandlerThread;
import android.os.Looper;

public class PTHandlerThread extends HandlerThread {

    public PTHandlerThread(String name) {
        super(name);
    }

    /**
     * getLooper waits until the looper is prepared; a second call throws, since a thread starts
     * only once.
     */
    public Looper startAndGetLooper() {
        start();
        return getLooper();
    }
}
