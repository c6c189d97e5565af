/*
 * Provides the base for sensor controllers: a Handler bound to a looper chosen by the subclass,
 * which also owns one partial wake lock that keeps the CPU running during sensor recording.
 * Subclasses supply the run lifecycle and sensor handling through the abstract methods. getType
 * maps trip states to the data-subset labels.
 */
package io.predict.sdk.detection.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import io.predict.sdk.common.models.PTTripState;

public abstract  class TMBaseSensorController extends Handler {
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;


    TMBaseSensorController(Looper looper, Context context) {
        super(looper);
        mContext=context;
    }

    public void acquireWakeLock()
    {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Releasing any held lock first keeps repeated calls from stacking wake locks.
        releaseWakeLock();
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
        mWakeLock.acquire();

    }

    public void releaseWakeLock()
    {
        if(mWakeLock!=null && mWakeLock.isHeld()){
            mWakeLock.release();
            mWakeLock=null;
        }
    }

    public abstract boolean isRunning() ;

    public abstract void stop();

    public abstract void registerSensorUpdates();

    public abstract void unRegisterSensorUpdates();

    public abstract void putForCalculation(int sensorType, float[] values);

    public abstract Double getValue(float[] values, int i);

    /**
     * VACATED gives "Pre-Vacated", PARKED gives "Post-Vacated", and every other state gives an
     * empty string.
     */
    public static String getType(PTTripState.TripState state) {
        String dataSubSet = "";
        switch (state) {
            case VACATED:
                dataSubSet = "Pre-Vacated";
                break;
            case PARKED:
                dataSubSet = "Post-Vacated";
                break;
        }
        return dataSubSet;
    }
    
}
