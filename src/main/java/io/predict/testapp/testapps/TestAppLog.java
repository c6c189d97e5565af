/*
 * Holds the app's logging switches as static flags, which the instance setters write, and forwards
 * log text to one registered listener. sendLog can be used without calling getInstance first,
 * because it creates the instance itself.
 */
package io.predict.testapp.testapps;

public class TestAppLog {

    /**
     * These are static so any code can read them without the instance; the setters below write
     * these same fields.
     */
    public static boolean LOGGING_BASE = false;
    public static boolean LOGGING_ACTIVITY_RECOGNITION = false;
    public static boolean LOGGING_DETAIL = false;
    public static boolean LOGGING_WIFI = false;

    private static TestAppLog instance;

    private TestAppLogInterface mTestSDKInterface;

    private TestAppLog() {

    }

    public void setWifiLog(boolean mWifiLog) {
        LOGGING_WIFI = mWifiLog;
    }

    public void setBaseLog(boolean mBaseLog) {
        LOGGING_BASE = mBaseLog;
    }

    public void setDetailLog(boolean mDetailsLog) {
        LOGGING_DETAIL = mDetailsLog;
    }

    public void setActivityRecognitionLog(boolean mActivityRecLog) {
        LOGGING_ACTIVITY_RECOGNITION = mActivityRecLog;
    }

    public static synchronized TestAppLog getInstance() {

        if (instance == null) {
            instance = new TestAppLog();
        }
        return instance;
    }

    public TestAppLogInterface getListener() {
        return mTestSDKInterface;
    }

    public void setListener(TestAppLogInterface testSDKInterface) {
        mTestSDKInterface = testSDKInterface;
    }

    public static void sendLog(String log, boolean showMsg) {

        try {
            if (instance == null) {
                instance = new TestAppLog();
            }

            // Messages are dropped when showMsg is false or no listener is set, and exceptions
            // thrown by the listener are printed, not passed back.
            if (showMsg && (instance.mTestSDKInterface != null)) {
                instance.mTestSDKInterface.logMsg(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
