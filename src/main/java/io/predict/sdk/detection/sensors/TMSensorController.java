/*
 * Records sensor data in repeated timed windows on its own handler thread and hands each window's
 * calculated result to a callback. start() stores the run's parameters and posts
 * START_SENSOR_UPDATES after an initial delay. Handling START creates fresh result storage,
 * registers the sensors that settings enable and posts STOP after the recording length. Sensor
 * events flow through onSensorChanged into putForCalculation, which writes named values into that
 * storage. Handling STOP unregisters the sensors, schedules the next window unless the requested
 * count is reached, reports the result and, after the last window, calls stop(), which clears the
 * callback that marks the controller as running.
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
import io.predict.sdk.common.models.PTTripState.TripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.feature_calculation.ResultCalculations;
import io.predict.testapp.testapps.TestAppLog;

import org.json.JSONObject;

public class TMSensorController extends TMBaseSensorController implements SensorEventListener {


    /**
     * The number of windows requested, or UN_LIMITED (-1) to record until stop() is called.
     */
    private int mCount = -1;
    /**
     * The number of windows finished in the current run; start() resets it to zero.
     */
    private int mCurrentCount = 0;
    private static final int UN_LIMITED = -1;

    private Context mContext;
    private TripState mForTripState;

    private OnSensorStateChange mOnSensorStateChanged;
    private SensorManager sensorManager;
    private ResultCalculations mResultCalculations;
    /**
     * The message codes handled by handleMessage, which alternate START then STOP for each window.
     */
    private static final int STOP_SENSOR_UPDATES = 0;
    private static final int START_SENSOR_UPDATES = 1;

    public TMSensorController(Context context) {
        // The controller creates its own looper thread, so messages and the recording lifecycle
        // run off the caller's thread.
        super(new PTHandlerThread("TMSensorController_Thread").startAndGetLooper(), context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mContext = context;
    }

    public void start(TripState forTripState, OnSensorStateChange onSensorStateChanged, long initDelayMillis, int count) {
        try {
            // A second start() ends the current run first, which drops its pending messages and
            // callback so two runs never overlap.
            if (isRunning()) {
                try {
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            acquireWakeLock();
            mForTripState = forTripState;
            if (count != UN_LIMITED) {
                this.mCount = count;
            } else {
                this.mCount = UN_LIMITED;
            }
            this.mCurrentCount = 0;
            mOnSensorStateChanged = onSensorStateChanged;
            // This storage is replaced when START is handled, so values put before then are
            // discarded.
            mResultCalculations = new ResultCalculations();

            Log.writeSTMP("TM_SENSOR_CONTROLLER_STARTED, " + mForTripState.name());
            // Until this message is handled, no sensors are registered; initDelayMillis only
            // postpones the first window.
            sendEmptyMessageDelayed(START_SENSOR_UPDATES, initDelayMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRunning() {
        // Running means a callback is set: start() sets it and only stop() clears it, including
        // the stop() after the last counted window.
        return mOnSensorStateChanged != null;
    }

    @Override
    public void stop() {
        try {
            unRegisterSensorUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            try {
                // Passing null removes every pending START and STOP, so no further window begins
                // after stop().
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

            // Any exception in this block, including one from logging with no trip state set, is
            // swallowed.
            Log.writeSTMP("TM_SENSORCONTROLLER_STOPPED, " + mForTripState.name());
        } catch (Exception e) {

        }


    }

    /**
     * Each sensor type is registered only when its settings flag is true, with its own settings
     * value passed as the sampling period and DEFAULT_STMP_FREQUENCY_MICROS as the fallback.
     * Before registering, each type's keys are put with an empty array, so every key is first
     * stored with a null value. With every flag false, the window records nothing but STOP still
     * reports a result.
     */
    @Override
    public void registerSensorUpdates() {
        Settings instance = Settings.getInstance(mContext);
        Sensor sensor = null;
        int delay = Settings.DEFAULT_STMP_FREQUENCY_MICROS;
        if (instance.getBoolean("server_transport_mode_prediction_acceleration_enabled", false)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            putForCalculation(Sensor.TYPE_LINEAR_ACCELERATION, new float[0]);
            delay = instance.getInt("server_transport_mode_prediction_acceleration_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, sensor, delay);
        }

        if (instance.getBoolean("server_transport_mode_prediction_rotation_enabled", false)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            putForCalculation(Sensor.TYPE_GYROSCOPE, new float[0]);
            delay = instance.getInt("server_transport_mode_prediction_rotation_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, sensor, delay);
        }

        if (instance.getBoolean("server_transport_mode_prediction_rotation_vector_enabled", false)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_ROTATION_VECTOR, new float[0]);
            delay = instance.getInt("server_transport_mode_prediction_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, sensor, delay);
        }

        if (instance.getBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, new float[0]);
            delay = instance.getInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, sensor, delay);
        }

        if (instance.getBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", false)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GAME_ROTATION_VECTOR, new float[0]);
            delay = instance.getInt("server_transport_mode_prediction_game_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, sensor, delay);
        }

        if (instance.getBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            putForCalculation(Sensor.TYPE_ORIENTATION, new float[0]);
            delay = instance.getInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, sensor, delay);
        }

    }

    @Override
    public void unRegisterSensorUpdates() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event overwrites the keys for its sensor type in the current storage.
        putForCalculation(event.sensor.getType(), event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void putForCalculation(int sensorType, float[] values) {
        // Events that arrive after mResultCalculations is set to null throw inside this try and
        // are dropped without a trace.
        try {
            switch (sensorType) {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    mResultCalculations.put("acceleration_x", getValue(values, 0));
                    mResultCalculations.put("acceleration_y", getValue(values, 1));
                    mResultCalculations.put("acceleration_z", getValue(values, 2));
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    mResultCalculations.put("rotation_x", getValue(values, 0));
                    mResultCalculations.put("rotation_y", getValue(values, 1));
                    mResultCalculations.put("rotation_z", getValue(values, 2));
                    break;

                case Sensor.TYPE_ROTATION_VECTOR:
                    mResultCalculations.put("rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("rotation_vector_z", getValue(values, 2));
                    // The rotation vector gives up to five values; getValue returns null for
                    // indices the event lacks, such as 3 or 4 on shorter arrays.
                    mResultCalculations.put("rotation_vector_cos", getValue(values, 3));
                    mResultCalculations.put("rotation_vector_radian", getValue(values, 4));
                    break;

                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    mResultCalculations.put("geomagnetic_rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("geomagnetic_rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("geomagnetic_rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("geomagnetic_rotation_vector_cos", getValue(values, 3));
                    mResultCalculations.put("geomagnetic_rotation_vector_radian", getValue(values, 4));
                    break;

                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    mResultCalculations.put("game_rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("game_rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("game_rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("game_rotation_vector", getValue(values, 3));
                    break;

                case Sensor.TYPE_ORIENTATION:
                    mResultCalculations.put("azimuth", getValue(values, 0));
                    mResultCalculations.put("pitch", getValue(values, 1));
                    mResultCalculations.put("roll", getValue(values, 2));
                    break;

                // Handled for events passed in directly; registerSensorUpdates never registers a
                // pressure sensor.
                case Sensor.TYPE_PRESSURE:
                    mResultCalculations.put("pressure", getValue(values, 0));
                    break;

                default:
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null instead of throwing when the index is past the end. For example, an empty array
     * gives null for index 0, and a 3-element array gives null for index 3.
     */
    @Override
    public Double getValue(float[] values, int i) {
        if (i < values.length) {
            return Double.valueOf(values[i]);
        } else {
            return null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        boolean processingDone = false;
        Settings settings = Settings.getInstance(mContext);
        switch (msg.what) {
            case START_SENSOR_UPDATES:
                // Each window starts with empty storage, so the result reported at STOP covers
                // only this window's events.
                mResultCalculations = new ResultCalculations();
                TestAppLog.sendLog("Sensor logging started.", TestAppLog.LOGGING_DETAIL);
                int recordingLength = settings.getInt("server_transport_mode_prediction_recording_length_seconds", Settings.DEFAULT_STMP_RECORDING_LENGTH_SECONDS);

                // STOP is posted before the sensors are registered. Multiplying by 1000L does the
                // math in long, so a length of 30 seconds becomes 30000 ms with no int overflow.
                sendEmptyMessageDelayed(STOP_SENSOR_UPDATES, recordingLength * 1000L);
                registerSensorUpdates();

                break;


            case STOP_SENSOR_UPDATES:
                ProbableTransport.getInstance().stop();
                TestAppLog.sendLog("Sensor logging finished.", TestAppLog.LOGGING_DETAIL);
                unRegisterSensorUpdates();
                int delay = settings.getInt("server_transport_mode_prediction_interval_delay_seconds", Settings.DEFAULT_STMP_INTERVAL_DELAY_SECONDS);

                // With count 3, the first STOP makes mCurrentCount 1 and the second makes it 2,
                // both below 3, so the next window is scheduled each time. The third STOP makes it
                // 3, which sets processingDone. Any count of 0 or 1 stops after one window,
                // because the first STOP already makes mCurrentCount 1.
                if (this.mCount == UN_LIMITED) {
                    sendEmptyMessageDelayed(START_SENSOR_UPDATES, delay * 1000L);
                } else {
                    mCurrentCount++;
                    if (mCurrentCount < mCount) {
                        sendEmptyMessageDelayed(START_SENSOR_UPDATES, delay * 1000L);
                    } else {
                        processingDone = true;
                    }
                }
                // The result must be taken before stop(), because stop() clears
                // mResultCalculations and the callback.
                mOnSensorStateChanged.recordingDone(mForTripState, mResultCalculations.calculateResult());
                if (processingDone) {
                    //Stop only after the requested number of recordings has been done
                    stop();
                }
                // Cleared so late sensor events are dropped until the next START creates new
                // storage.
                mResultCalculations = null;
                System.gc();
                break;
        }
    }

    /**
     * Called on the controller thread once per finished window with the trip state given to
     * start(), including the final window.
     */
    public interface OnSensorStateChange {
        void recordingDone(TripState forTripState, JSONObject resultPack);
    }
}
