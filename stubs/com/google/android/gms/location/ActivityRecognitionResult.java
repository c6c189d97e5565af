/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Travels in an Intent extra; the activities are kept most probable first. */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";
    private final List<DetectedActivity> mActivities;
    private final long mTime;

    /**
     * elapsedRealtimeMillis is ignored here, though Play services keeps it for
     * getElapsedRealtimeMillis; an empty list is also accepted, and getMostProbableActivity then
     * throws IndexOutOfBoundsException.
     */
    public ActivityRecognitionResult(List<DetectedActivity> activities, long time, long elapsedRealtimeMillis) {
        mActivities = new ArrayList<>(activities);
        Collections.sort(mActivities, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity a, DetectedActivity b) {
                return Integer.compare(b.getConfidence(), a.getConfidence());
            }
        });
        mTime = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mActivities.get(0);
    }

    public List<DetectedActivity> getProbableActivities() {
        return mActivities;
    }

    public long getTime() {
        return mTime;
    }
}
