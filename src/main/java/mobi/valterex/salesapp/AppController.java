/*
 * Application entry point that sets up crash reporting, turns on base logging, registers itself to
 * receive test log messages and starts PredictIO. Each message it receives is stored with a time
 * prefix in SalesAppPreferences. The single static event listener, if one is set, is then told
 * that something changed.
 */
package mobi.valterex.salesapp;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.predict.testapp.testapps.TestAppLog;
import io.predict.testapp.testapps.TestAppLogInterface;

import java.text.SimpleDateFormat;

import mobi.valterex.salesapp.utils.ValteRexEventsListener;
import mobi.valterex.salesapp.utils.SalesAppPreferences;

public class AppController extends Application implements TestAppLogInterface {

    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd-MM HH:mm:ss");

    private PredictIOManager mPredictIOManager;
    /**
     * Static, so one listener is shared across the whole process; passing null to the setter stops
     * notifications.
     */
    private static ValteRexEventsListener mListener;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        TestAppLog testSDKLog = TestAppLog.getInstance();

        testSDKLog.setBaseLog(true);
        testSDKLog.setDetailLog(false);
        // With this registration, every TestAppLog.sendLog call that has showMsg set ends up in
        // logMsg below, the ones made while PredictIO starts included.
        testSDKLog.setListener(this);

        //PredictIO should be started here
        mPredictIOManager = new PredictIOManager(this);
        mPredictIOManager.onApplicationCreate();
    }

    public static void setValteRexEventListener(ValteRexEventsListener listener) {
        mListener = listener;
    }

    public void eventOccurred() {

        if (mListener != null) {
            mListener.onValteRexEvent();
        }
    }


    @Override
    public void logMsg(String msg) {

        // Null and empty messages are ignored, so nothing is stored and no listener is notified.
        if (msg != null && !msg.equals("")) {
            String logMsg = "";

            // Each stored entry has the shape day-month and time in the dd-MM HH:mm:ss pattern,
            // then a comma and space, then the message.
            logMsg += DATE_TIME_FORMAT.format(System.currentTimeMillis());

            logMsg += ", " + msg;

            SalesAppPreferences.getInstance(this).addLog(logMsg);
            eventOccurred();
        }
    }
}
