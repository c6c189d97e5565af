/*
 * Streams six motion and orientation sensors at a 10 ms sampling period into sensor_data.csv under
 * TripLogger.FILE_DIR, one 24-column row per event with only that sensor's columns filled.
 * onStartCommand sets ACTIVE, opens an appending writer (adding the header only for a new file)
 * and registers one shared listener. Each event's values are copied and passed to an AsyncTask,
 * which runs doOnSensorChange, then write, then the synchronized writeOnFile. Orientation pitch
 * values also feed a rolling window of up to 100 entries whose mean getAveragePitch returns.
 * onDestroy clears ACTIVE and closes the writer, and any task that runs after that unregisters the
 * listener instead of writing.
 */
package io.predict.sdk.detection.services.testapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.IBinder;

import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SensorLoggerService extends Service {

    /**
     * Static flag, set true in onStartCommand and false in onDestroy. Background tasks read it to
     * decide whether to write.
     */
    public static boolean ACTIVE = false;
    /**
     * Static so getAveragePitch can read it without an instance; a new window is created in each
     * onCreate.
     */
    private static LimitedQueue mPitchList;

    public static final String SENSOR_FILE_NAME = "sensor_data.csv";

    private static File dir = new File(TripLogger.FILE_DIR);

    private Sensor mAcc;
    private Sensor mGyro;
    private Sensor mRotVec;
    private Sensor mGaRotVect;
    private Sensor mGeoRotVect;
    private Sensor mOrientation;
    private SensorManager sensorManager;

    private BufferedWriter mLogWriter;
    /**
     * Number of rows appended since the last flush; doOnSensorChange resets it to 0 when it
     * flushes.
     */
    int mFlushLagCount;

    private SensorEventListener mSensorListenerInstance;

    /**
     * Keeps a running sum so the average needs no loop. For example, with limit 3, adding 1, 2 and
     * 3 gives a sum of 6; adding 4 evicts the 1, the sum becomes 9 and the average is 3. An empty
     * queue gives 0f/0, which is NaN.
     */
    public class LimitedQueue extends ArrayList<Float> {

        int mLimit = 0;
        float mSum;

        public LimitedQueue(int limit) {
            this.mLimit = limit;
        }

        @Override
        public boolean add(Float object) {
            // Evicts the oldest entry only when the size equals the limit exactly. remove(0)
            // shifts the remaining elements down.
            if (this.size() == mLimit) {
                mSum -= this.get(0);
                this.remove(0);
            }
            super.add(object);
            mSum += object;
            return true;
        }

        public float getAverage() {
            return mSum / this.size();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The pitch window holds the last 100 orientation readings.
        mPitchList = new LimitedQueue(100);
    }

    public static void start(Context context) {
        try {
            Intent serviceIntent = new Intent(context, SensorLoggerService.class);
            context.startService(serviceIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            Intent serviceIntent = new Intent(context, SensorLoggerService.class);
            context.stopService(serviceIntent);
        } catch (Exception ex) {
            // suppress
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set before setup so that sensor events from this start are written instead of
        // unregistering the listener.
        ACTIVE = true;

        try {
            setUpLogWriter();

            // sensors
            startSensorLogging();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // START_NOT_STICKY: the service is not recreated after it is killed, so logging resumes
        // only on an explicit start.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs only while no writer exists. If opening the file fails, mLogWriter stays null and the
     * next writeOnFile call tries again. Whether the header is written depends on whether the file
     * existed before this call.
     */
    private void setUpLogWriter() {
        if (mLogWriter == null) {
            String header = "";
            // setup sensor logging
            dir.mkdirs();
            File f = new File(dir, SENSOR_FILE_NAME);

            boolean isFileExist = f.exists();

            try {
                if (!isFileExist) {
                    f.createNewFile();
                    // 24 columns: time, 3 acceleration, 3 rotation, 5 rotation vector, 5
                    // geomagnetic, 4 game rotation, and azimuth, pitch, roll.
                    header = "time,acceleration_x,acceleration_y,acceleration_z,rotation_x,rotation_y,rotation_z,rotation_vector_x,rotation_vector_y,rotation_vector_z,rotation_vector_cos,rotation_vector_radian,geomagnetic_rotation_vector_x,geomagnetic_rotation_vector_y,geomagnetic_rotation_vector_z,geomagnetic_rotation_vector_cos,geomagnetic_rotation_vector_radian,game_rotation_vector_x,game_rotation_vector_y,game_rotation_vector_z,game_rotation_vector,azimuth,pitch,roll";
                }
                mLogWriter = new BufferedWriter(new FileWriter(f, true));
                if (!isFileExist) {
                    mLogWriter.append(header + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The listener is unregistered first. Tasks already queued then find ACTIVE false and
            // write nothing.
            stopSensorLogging();

            ACTIVE = false;

            try {
                // If the writer was never opened, this throws a NullPointerException that the
                // outer catch prints.
                mLogWriter.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * write places rows for the six sensor types at their columns; any other type falls to the
     * default case and writes only a timestamp.
     */
    public enum LOG_TYPE {
        LOCATION,
        ACTIVITY,
        EVENT,
        ACCELEROMETER,
        GYROSCOPE,
        GAME_ROTATION_VECTOR,
        GEOMAGNETIC_ROTATION_VECTOR,
        ROTATION_VECTOR,
        ORIENTATION,
        EXCEPTION
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void stopSensorLogging() {
        if (sensorManager != null) {
            // The cached instance is passed because that same object was the one registered.
            sensorManager.unregisterListener(getSensorListener());
        }
    }

    /**
     * A sensor the device lacks comes back null from getDefaultSensor, and registering it just
     * returns false, so the other sensors still log.
     */
    private void startSensorLogging() {

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        mRotVec = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mAcc = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mGaRotVect = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        mGeoRotVect = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        mOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // sampling period in microseconds
        sensorManager.registerListener(getSensorListener(), mAcc, 10000);
        sensorManager.registerListener(getSensorListener(), mRotVec, 10000);
        sensorManager.registerListener(getSensorListener(), mGyro, 10000);
        sensorManager.registerListener(getSensorListener(), mGaRotVect, 10000);
        sensorManager.registerListener(getSensorListener(), mGeoRotVect, 10000);
        sensorManager.registerListener(getSensorListener(), mOrientation, 10000);
    }

    public SensorEventListener getSensorListener() {
        // Created once so that registration and unregistration use the same object.
        if (mSensorListenerInstance == null) {

            mSensorListenerInstance = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    try {
                        // The framework reuses the event after this call, so the task gets a copy
                        // of its values.
                        new SensorEventLoggerTask(sensorEvent.values.clone()).execute(sensorEvent);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        }
        return mSensorListenerInstance;
    }
    
    private class SensorEventLoggerTask extends AsyncTask<SensorEvent, Void, Void> {
        /**
         * The copied values are kept here, and the event itself is used only for its sensor type.
         */
        private final float[] mValues;

        SensorEventLoggerTask(float[] values) {
            mValues = values;
        }

        protected Void doInBackground(SensorEvent... sensorEvent) {
            try {
                SensorEvent event = sensorEvent[0];

                doOnSensorChange(event, mValues);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Each case requires a minimum value count; for example, a rotation vector with only 4 values
     * returns early, writes nothing and does not count toward the flush.
     */
    public void doOnSensorChange(SensorEvent event, float[] v) {
        if (!ACTIVE) {
            // logging stopped, unregister the listener
            stopSensorLogging();
        } else {
            try {
                StringBuilder msgBuffer = new StringBuilder(10);
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_LINEAR_ACCELERATION:

                        if (v != null && v.length >= 3) {
                            msgBuffer.append(v[0]).append(",").append(v[1]).append(",").append(v[2]);
                            write(msgBuffer.toString(), LOG_TYPE.ACCELEROMETER);
                        } else {
                            return;
                        }

                        break;

                    case Sensor.TYPE_ROTATION_VECTOR:

                        if (v != null && v.length >= 5) {
                            msgBuffer.append(v[0]).append(",").append(v[1]).append(",").append(v[2]).append(",").append(v[3]).append(",").append(v[4]);
                            write(msgBuffer.toString(), LOG_TYPE.ROTATION_VECTOR);
                        } else {
                            return;
                        }

                        break;
                    case Sensor.TYPE_GYROSCOPE:

                        if (v != null && v.length >= 3) {
                            msgBuffer.append(v[0]).append(",").append(v[1]).append(",").append(v[2]);
                            write(msgBuffer.toString(), LOG_TYPE.GYROSCOPE);
                        } else {
                            return;
                        }

                        break;

                    case Sensor.TYPE_GAME_ROTATION_VECTOR:

                        if (v != null && v.length >= 4) {
                            msgBuffer.append(v[0]).append(",").append(v[1]).append(",").append(v[2]).append(",").append(v[3]);
                            write(msgBuffer.toString(), LOG_TYPE.GAME_ROTATION_VECTOR);
                        } else {
                            return;
                        }

                        break;
                    case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:

                        if (v != null && v.length >= 5) {
                            msgBuffer.append(v[0]).append(",").append(v[1]).append(",").append(v[2]).append(",").append(v[3]).append(",").append(v[4]);
                            write(msgBuffer.toString(), LOG_TYPE.GEOMAGNETIC_ROTATION_VECTOR);
                        } else {
                            return;
                        }

                        break;
                    case Sensor.TYPE_ORIENTATION:

                        if (v != null && v.length >= 3) {
                            msgBuffer.append(v[0]).append(",").append(v[1]).append(",").append(v[2]);
                            write(msgBuffer.toString(), LOG_TYPE.ORIENTATION);

                            // add pitch
                            mPitchList.add(v[1]);

                        } else {
                            return;
                        }

                    default:
                        break;
                }

                mFlushLagCount++;
                // Flushes on the 109th counted row, since the count must exceed 108. Rows in
                // between stay buffered until then or until close.
                if (mFlushLagCount > 108) {
                    mFlushLagCount = 0;
                    mLogWriter.flush();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Mean of up to the last 100 pitch values.
     */
    public static float getAveragePitch() {

        return mPitchList.getAverage();
    }

    /**
     * The leading and trailing commas place msg under its header columns. For example, an
     * accelerometer row is the time, x, y and z, followed by 20 empty fields, 24 in all, and a
     * gyroscope row starts with 3 empty fields so that its values land in columns 5 to 7.
     */
    public void write(String msg, LOG_TYPE log_type) {

        StringBuilder msgBuffer = new StringBuilder(50);
        // The timestamp is taken when the background task formats the row, not from the sensor
        // event.
        msgBuffer.append(Utils.dateToISO8601String(new Date()));
        switch (log_type) {
            case ACCELEROMETER:
                msgBuffer.append(",").append(msg).append(",,,,,,,,,,,,,,,,,,,,");
                break;
            case GYROSCOPE:
                msgBuffer.append(",,,,").append(msg).append(",,,,,,,,,,,,,,,,,");
                break;
            case ROTATION_VECTOR:
                msgBuffer.append(",,,,,,,").append(msg).append(",,,,,,,,,,,,");
                break;
            case GEOMAGNETIC_ROTATION_VECTOR:
                msgBuffer.append(",,,,,,,,,,,,").append(msg).append(",,,,,,,");
                break;
            case GAME_ROTATION_VECTOR:
                msgBuffer.append(",,,,,,,,,,,,,,,,,").append(msg).append(",,,");
                break;
            case ORIENTATION:
                msgBuffer.append(",,,,,,,,,,,,,,,,,,,,,").append(msg);
                break;
            default:

                break;
        }

        writeOnFile(msgBuffer.toString());
    }

    /**
     * Synchronized so that lazy writer creation and appends from concurrent callers do not
     * interleave.
     */
    private synchronized void writeOnFile(String message) {

        try {
            setUpLogWriter();
            mLogWriter.append(message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
