/*
 * Estimates whether recent activity recognition points to a vehicle or a bicycle by averaging
 * confidences over a window. start clears the per-type sums and opens the window, and
 * addActivityRecognitionResult adds each result's confidences only while the window is open.
 * getProbableTransport then compares the average vehicle and bicycle confidence. stop closes the
 * window but keeps the sums, so getProbableTransport still reads them until the next start; all
 * callers share one eagerly created instance.
 */
package io.predict.sdk.common;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * The class which can give probable transport out of existing activity recognition results.
 */
public class ProbableTransport {
    private static ProbableTransport sInstance = new ProbableTransport();
    /**
     * Number of results accepted since start and the divisor for every average; results with no
     * vehicle or bicycle entry are still counted, which pulls both averages down.
     */
    private int mActivitiesCount;
    private int mInVehicle;
    private int mOnBicycle;
    private int mOnFoot;
    private int mStill;
    private int mUnknown;
    private int mTilting;
    private int mWalking;
    private int mRunning;
    private Boolean isActive = false;

    public final static int CONFIDENCE = 60;

    private ProbableTransport() {
    }

    public static ProbableTransport getInstance() {
        return sInstance;
    }

    public void addActivityRecognitionResult(ActivityRecognitionResult result) {
        if (isActive) {
            mActivitiesCount++;
            for (DetectedActivity detectedActivity : result.getProbableActivities()) {
                int key = detectedActivity.getType();
                int val = detectedActivity.getConfidence();
                addDetectedActivity(key, val);
            }
        }
    }

    /**
     * Types outside these eight cases are ignored.
     */
    private void addDetectedActivity(int key, int val) {
        switch (key) {
            case DetectedActivity.IN_VEHICLE:
                mInVehicle += val;
                break;
            case DetectedActivity.ON_BICYCLE:
                mOnBicycle += val;
                break;
            case DetectedActivity.ON_FOOT:
                mOnFoot += val;
                break;
            case DetectedActivity.STILL:
                mStill += val;
                break;
            case DetectedActivity.UNKNOWN:
                mUnknown += val;
                break;
            case DetectedActivity.TILTING:
                mTilting += val;
                break;
            case DetectedActivity.WALKING:
                mWalking += val;
                break;
            case DetectedActivity.RUNNING:
                mRunning += val;
                break;
        }
    }

    public DetectedActivity getProbableTransport() {
        Log.write("ProbableTransport InVehicle=" + mInVehicle + " OnBicycle=" + mOnBicycle);
        // Both sums at zero means no evidence, reported as UNKNOWN with confidence 0; otherwise at
        // least one result was counted, so the divisor below is never zero.
        if (mInVehicle == 0 && mOnBicycle == 0) {
            return new DetectedActivity(DetectedActivity.UNKNOWN, 0);
        } else {
            // Integer division truncates: sums of 200 and 30 over 3 results give 66 and 10, so
            // IN_VEHICLE 66 is returned, and equal averages also go to IN_VEHICLE.
            int invehicleConfidence = mInVehicle / mActivitiesCount;
            int onbicycleConfidence = mOnBicycle / mActivitiesCount;
            Log.write("vehicleConfidence=" + invehicleConfidence + " bicycleConfidence=" + onbicycleConfidence + " activitiesCount=" + mActivitiesCount);

            if (invehicleConfidence >= onbicycleConfidence) {
                return new DetectedActivity(DetectedActivity.IN_VEHICLE, invehicleConfidence);
            } else {
                return new DetectedActivity(DetectedActivity.ON_BICYCLE, onbicycleConfidence);
            }
        }
    }

    public void start() {
        Log.write("PROBABLE_TRANSPORT START");
        mActivitiesCount = 0;
        mInVehicle = 0;
        mOnBicycle = 0;
        mOnFoot = 0;
        mStill = 0;
        mUnknown = 0;
        mTilting = 0;
        mWalking = 0;
        mRunning = 0;

        isActive = true;
    }

    public void stop() {
        Log.write("PROBABLE_TRANSPORT STOP");
        isActive = false;
    }
}
