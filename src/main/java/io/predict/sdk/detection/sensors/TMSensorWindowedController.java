/*
 * Records Android sensor readings in timed windows on a dedicated handler thread and, for a finite
 * window count, hands back one computed result per window. start() takes a wake lock, resets the
 * counters and accumulators, and posts a start message. Each start message registers the sensors
 * enabled in Settings and queues a stop message. Sensor events then feed readings into the current
 * ResultCalculations through putForCalculation. Each stop message unregisters the listener and
 * then either schedules the next window or, once the count is reached, turns the stored windows
 * into a JSONArray, reports it through OnSensorStateChange and calls stop().
 */
package io.predict.sdk.detection.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;

import io.predict.sdk.common.Log;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.models.PTHandlerThread;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.feature_calculation.ResultCalculations;
import io.predict.testapp.testapps.TestAppLog;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The controllers of the windowed recording of sensors
 */
public class TMSensorWindowedController extends TMBaseSensorController implements
        SensorEventListener {

    /**
     * Passing this as windowedSensorsCount makes windows repeat until stop() is called, and in
     * that mode windowRecordingDone is never called.
     */
    private static final int UN_LIMITED = -1;
    /**
     * Message codes for this controller's own handler; START opens a recording window and STOP
     * closes it.
     */
    private static final int START_SENSOR_UPDATES = 1;
    private static final int STOP_SENSOR_UPDATES = 0;


    private SensorManager sensorManager;
    private Context mContext;
    /**
     * Number of windows to record before reporting, or UN_LIMITED; it is set on every start().
     */
    private int mCount = UN_LIMITED;
    private PTTripState.TripState mForTripState;
    /**
     * Windows completed in the current run; it is compared against mCount after each stop message.
     */
    private int mCurrentCount = 0;
    private OnSensorStateChange mOnSensorStateChanged;

    /**
     * Accumulator for the window being recorded; a new one is created at each start message, and
     * stop() sets it to null.
     */
    private ResultCalculations mResultCalculations;
    /**
     * Completed windows in finite mode, in recording order; each entry becomes one element of the
     * reported JSONArray.
     */
    private ArrayList<ResultCalculations> mResultCalculationsArrayList;


    public TMSensorWindowedController(Context context) {
        // The looper of a newly started, named thread goes to the base constructor, so the start
        // and stop messages sent by this class are handled on that thread rather than the
        // caller's.
        super(new PTHandlerThread("MSensorWindowedController_Thread").startAndGetLooper(), context);
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        this.mContext = context;
    }

    /**
     * Start the sensor controller
     *
     * @param forTripState         The trip state of the app
     * @param sensorStateChange    The listener to notify when we have the result of the task
     * @param initDelayMillis      The starting delay of the controller in milliseconds
     * @param windowedSensorsCount The number of times we should run the sensor controller with the given time frame
     */
    public void start(PTTripState.TripState forTripState, OnSensorStateChange sensorStateChange, long initDelayMillis, int windowedSensorsCount) {

        try {
            // A second start() first tears down the running one, so its pending messages, listener
            // registration and wake lock do not carry over into the new run.
            if (isRunning()) {
                try {
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The wake lock taken here is released only in stop(), which a finite run reaches by
            // itself after its last window.
            acquireWakeLock();
            mForTripState = forTripState;
            mCount = windowedSensorsCount;
            mCurrentCount = 0;
            mOnSensorStateChanged = sensorStateChange;

            mResultCalculations = new ResultCalculations();
            mResultCalculationsArrayList = new ArrayList<>();

            Log.writeSTMP("TM_SENSOR_CONTROLLER_STARTED, " + mForTripState.name());

            // The first window begins after initDelayMillis; everything else is driven from
            // handleMessage.
            sendEmptyMessageDelayed(START_SENSOR_UPDATES, initDelayMillis);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isRunning() {
        // Running is keyed only on a listener having been set by start(); stop() clears it.
        return mOnSensorStateChanged != null;
    }

    /**
     * Stop this sensor controller from recording
     */
    @Override
    public void stop() {
        // Unregistering comes first so that no more readings reach the accumulator while the rest
        // of the teardown runs.
        try {
            unRegisterSensorUpdates();
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ignored) {
                return;
            }
        }
        try {
            try {
                // A null token removes every pending start and stop message, so no window can
                // reopen after this call.
                removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The looper of the thread created in the constructor keeps running, so start() can
            // begin a new run; its owner quits it when done with the controller.
            mOnSensorStateChanged = null;
            mResultCalculations = null;
            releaseWakeLock();
            System.gc();


            // The log line comes last, so an exception here, which the outer catch swallows,
            // happens only after the wake lock has been released.
            Log.writeSTMP("TM_SENSORCONTROLLER_STOPPED, " + mForTripState.name());
        } catch (Exception ignored) {
        }


    }

    @Override
    public void registerSensorUpdates() {

        Settings settings = Settings.getInstance(mContext);
        float[] values = new float[0];

        // Each enabled sensor follows the same steps: look up its default sensor, seed its keys,
        // and register at the sampling period from Settings, which falls back to
        // DEFAULT_STMP_FREQUENCY_MICROS.
        if (settings.getBoolean("server_transport_mode_prediction_acceleration_enabled", false)) {
            Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // The empty array makes getValue return null for every index, so each key this sensor
            // writes is put as null before the first event arrives.
            putForCalculation(Sensor.TYPE_LINEAR_ACCELERATION, values);
            int delay = settings.getInt("server_transport_mode_prediction_acceleration_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mSensor, delay);
        }


        if (settings.getBoolean("server_transport_mode_prediction_rotation_enabled", false)) {
            Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            putForCalculation(Sensor.TYPE_GYROSCOPE, values);
            int delay = settings.getInt("server_transport_mode_prediction_rotation_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mSensor, delay);
        }

        if (settings.getBoolean("server_transport_mode_prediction_rotation_vector_enabled", false)) {
            Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_ROTATION_VECTOR, values);
            int delay = settings.getInt("server_transport_mode_prediction_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mSensor, delay);
        }


        if (settings.getBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false)) {
            Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, values);
            int delay = settings.getInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mSensor, delay);
        }


        if (settings.getBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", false)) {
            Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GAME_ROTATION_VECTOR, values);
            int delay = settings.getInt("server_transport_mode_prediction_game_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mSensor, delay);
        }


        if (settings.getBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false)) {
            // Orientation events deliver azimuth, pitch and roll as values 0 to 2, and
            // putForCalculation stores them under those names.
            Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            putForCalculation(Sensor.TYPE_ORIENTATION, values);
            int delay = settings.getInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mSensor, delay);
        }


    }

    @Override
    public void unRegisterSensorUpdates() {
        // Unregistering with only the listener removes it from every sensor registered in
        // registerSensorUpdates at once.
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor type alone picks which keys the reading is stored under; the event's
        // timestamp and accuracy are not kept.
        putForCalculation(event.sensor.getType(), event.values);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public void putForCalculation(int type, float[] values) {
        // Accelerometer, magnetic field, gravity and significant motion are accepted but store
        // nothing.
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                break;
            case Sensor.TYPE_ORIENTATION:
                // Each group is inside its own try, so an exception in one put skips the remaining
                // keys of that event only. This also drops any event that arrives after stop() has
                // set mResultCalculations to null.
                try {
                    mResultCalculations.put("azimuth", getValue(values, 0));
                    mResultCalculations.put("pitch", getValue(values, 1));
                    mResultCalculations.put("roll", getValue(values, 2));
                } catch (Exception ignored) {
                }
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                try {
                    mResultCalculations.put("acceleration_x", getValue(values, 0));
                    mResultCalculations.put("acceleration_y", getValue(values, 1));
                    mResultCalculations.put("acceleration_z", getValue(values, 2));

                } catch (Exception ignored) {
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                try {
                    mResultCalculations.put("rotation_x", getValue(values, 0));
                    mResultCalculations.put("rotation_y", getValue(values, 1));
                    mResultCalculations.put("rotation_z", getValue(values, 2));
                } catch (Exception ignored) {
                }
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                try {
                    // Indexes past the end of the array become null. For example, an event with
                    // three values stores x, y and z, while cos and radian get null because 3 > 3
                    // and 3 > 4 are both false.
                    mResultCalculations.put("rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("rotation_vector_cos", getValue(values, 3));
                    mResultCalculations.put("rotation_vector_radian", getValue(values, 4));
                } catch (Exception ignored) {
                }
                break;

            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                try {
                    mResultCalculations.put("geomagnetic_rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("geomagnetic_rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("geomagnetic_rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("geomagnetic_rotation_vector_cos", getValue(values, 3));
                    mResultCalculations.put("geomagnetic_rotation_vector_radian", getValue(values, 4));
                } catch (Exception ignored) {
                }
                break;
            case Sensor.TYPE_GRAVITY:
                break;
            case Sensor.TYPE_PRESSURE:
                try {
                    mResultCalculations.put("pressure", getValue(values, 0));
                } catch (Exception ignored) {
                }
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                try {
                    mResultCalculations.put("game_rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("game_rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("game_rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("game_rotation_vector", getValue(values, 3));
                } catch (Exception ignored) {
                }
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                break;
        }

    }

    @Override
    public Double getValue(float[] values, int index) {
        Double result = null;
        if (values.length > index) {
            result = (double) values[index];
        }
        return result;
    }

    @Override
    public void handleMessage(Message msg) {
        // Both branches read their timings from Settings at the moment the message is handled, so
        // a changed setting takes effect at the next window boundary.
        super.handleMessage(msg);

        Settings settings = Settings.getInstance(mContext);
        switch (msg.what) {
            case START_SENSOR_UPDATES: {

                mResultCalculations = new ResultCalculations();
                TestAppLog.sendLog("Sensor logging started.", TestAppLog.LOGGING_DETAIL);

                //Delay to stop the sensor
                long delayToStop = settings.getInt("server_transport_mode_prediction_recording_length_seconds", Settings.DEFAULT_STMP_RECORDING_LENGTH_SECONDS) * 1000L;

                delayToStop = 10 * 1000L;
                // The stop message is queued before the listener is registered, so the length of
                // the window is counted from this point.
                sendEmptyMessageDelayed(STOP_SENSOR_UPDATES, delayToStop);
                mResultCalculations = new ResultCalculations();
                registerSensorUpdates();
            }
            break;

            case STOP_SENSOR_UPDATES: {

                // Closing a window first calls stop() on the ProbableTransport singleton and then
                // unregisters this controller's sensors.
                ProbableTransport.getInstance().stop();
                TestAppLog.sendLog("Sensor logging finished.", TestAppLog.LOGGING_DETAIL);

                unRegisterSensorUpdates();
                // The interval delay is only used in unlimited mode; finite runs start the next
                // window with zero delay.
                long delayToStart = settings.getInt("server_transport_mode_prediction_interval_delay_seconds", Settings.DEFAULT_STMP_INTERVAL_DELAY_SECONDS) * 1000L;

                boolean stopMe = false;
                // Unlimited mode keeps nothing between windows, because each new start message
                // replaces mResultCalculations without storing the previous one.
                if (mCount == UN_LIMITED) {
                    sendEmptyMessageDelayed(START_SENSOR_UPDATES, delayToStart);
                } else {
                    mResultCalculationsArrayList.add(mResultCalculations);
                    mCurrentCount++;
                    // For example, with a count of 3, windows 1 and 2 restart at once, and after
                    // window 3 mCurrentCount is 3, so three results are reported. A count of 0 or
                    // a negative count other than -1 still records exactly one window.
                    if (mCurrentCount < mCount) {
                        sendEmptyMessageDelayed(START_SENSOR_UPDATES, 0);
                    } else {
                        stopMe = true;
                        JSONArray resultJSONArray = calculateResultAndReturnArray(mResultCalculationsArrayList);
                        // The listener receives the trip state given to start() and the array
                        // built from every stored window, before stop() clears it.
                        mOnSensorStateChanged.windowRecordingDone(mForTripState, resultJSONArray);
                    }
                }
                if (stopMe) {
                    // Stopping here removes the pending messages, so no further window starts.
                    stop();
                    mResultCalculations = null;
                    mResultCalculationsArrayList = null;
                    System.gc();

                }
            }
            break;
        }
    }


    /**
     * Calls calculateResult on each window in list order and puts each return value into the
     * array, so element i belongs to window i; an empty list gives an empty array.
     */
    public JSONArray calculateResultAndReturnArray(ArrayList<ResultCalculations> mResultCalculationsArrayList) {
        JSONArray resultsJsonArray = new JSONArray();
        for (ResultCalculations calculations : mResultCalculationsArrayList) {
            resultsJsonArray.put(calculations.calculateResult());
        }

        return resultsJsonArray;
    }

    /**
     * Receives the finished results of a finite run, called on the controller's handler thread
     * from handleMessage.
     */
    public interface OnSensorStateChange {
        void windowRecordingDone(PTTripState.TripState tripState, JSONArray result);
    }


}
