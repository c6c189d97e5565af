/*
 * Forwards every received broadcast, stamped with the current time, to the usage-pattern callback.
 * It then either sets up call-state listening for a phone-state broadcast or, when logging is
 * allowed, appends the event to the trip log. The call-state listener reads the context saved by
 * onReceive, maps the state code to a label and writes two log lines per change.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;

import java.io.IOException;

/**
 * This is responsible for handling usage patterns
 */
public class UsagePatternReceiver extends BroadcastReceiver {
    /**
     * Set on the first phone-state broadcast; from then on it only stops this instance from
     * registering the call-state listener again.
     */
    private PhoneStateListener mPhoneStateListener;
    /**
     * Kept so the call-state listener, which has no context of its own, can check whether logging
     * is allowed.
     */
    private Context mContext;
    private Intent mIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        Utils.print("UsagePattern", intent.getAction());
        // A failing callback is only printed, so trip logging below still runs.
        try {
            PredictIOCallbacks.getInstance().getUsagePattern().onReceiveEvent(context, intent, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only IOException is caught here; any other exception from the listener setup or logging
        // leaves onReceive.
        try {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                if (mPhoneStateListener == null) {
                    mPhoneStateListener = new PhoneStateListener();
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // The listener registered is the phoneStateListener field, not
                    // mPhoneStateListener.
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } else if (PredictIOSdk.isValidToLog(context)) {
                TripLogger.appendEventOnFile(context, intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // An unknown state code leaves the label empty, but the raw code is still written on
            // the second line.
            String callState = "";
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    callState = "Idle";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callState = "Dialing";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    callState = "Ringing";
                    break;
                default:
                    break;
            }
            try {

                if(PredictIOSdk.isValidToLog(mContext)) {
                    TripLogger.appendOnFile(TripLogger.INDEX_EVENTS, "PhoneCall,Status," + callState);
                    TripLogger.appendOnFile(7, "PhoneCall,State:" + state);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
