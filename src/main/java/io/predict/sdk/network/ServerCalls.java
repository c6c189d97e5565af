/*
 * Sends the SDK's HTTP calls (an API-key check, trip, parking, battery, exception and app-restart
 * events, and transport-mode prediction uploads) through one request queue held by a lazily built
 * singleton. Each event method fills a JSONObject and hands it, wrapped in a PTTraggaEventObject,
 * to sendTraggaEventCall. That method adds the last known location, device data and custom data,
 * nests the body under a parent tag and queues an asynchronous POST. validateAPIKey and
 * sendTransportModePredictionCall instead wait on a request future and report the outcome through
 * ServerCallListener. Every call relies on the context, queue and authorization header that
 * getInstance sets when it builds the instance.
 */
package io.predict.sdk.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.predict.PIOTripSegment;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.BatteryStats;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.network.lib.PTAuthFailureError;
import io.predict.sdk.network.lib.PTDefaultRetryPolicy;
import io.predict.sdk.network.lib.PTRequestQueue;
import io.predict.sdk.network.lib.PTResponse;
import io.predict.sdk.network.lib.PTVolleyError;
import io.predict.sdk.network.lib.toolbox.PTJsonObjectRequest;
import io.predict.sdk.network.lib.toolbox.PTRequestFuture;
import io.predict.sdk.network.lib.toolbox.PTTraggaEventObject;
import io.predict.sdk.network.lib.toolbox.PTVolley;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCalls {
	
	/**
	 * Header name; the value sent with it is mAuthorizationKey.
	 */
	public static final String HEADER_AUTHORIZATION_KEY = "Authorization";
	/**
	 * Boolean field read from the key-validation response; a false value there is reported to the
	 * listener as code 401.
	 */
	public static final String SUCCESS = "success";
	/**
	 * Manifest meta-data name whose string value becomes the API token.
	 */
	private static final String API_KEY_TAG = "io.predict.sdk.API_KEY";

	/**
	 * Retry count passed to the shared event retry policy.
	 */
	private final int SDK_EVENT_RETRIES = 3;

	/**
	 * Sole instance, created on the first getInstance call while holding the class lock.
	 */
	private static ServerCalls instance;
	private Context mContext;
	PrintStream out = System.out;
	/**
	 * Replaced in getInstance by "Token token=" followed by the manifest's API key value; it stays
	 * empty only if reading the meta-data throws.
	 */
	private String mAuthorizationKey = "";
	/**
	 * One queue shared by every request from this class, built on the application context.
	 */
	private PTRequestQueue mQueue;

	private ServerCalls() {}

	/**
	 * Synchronized so concurrent first calls build only one instance; later calls return that
	 * instance and ignore their context argument.
	 */
	public static synchronized ServerCalls getInstance(Context context) {

		if (instance == null) {
			instance = new ServerCalls();
			// The application context is kept so the long-lived singleton does not hold on to an
			// Activity.
			instance.mContext = context.getApplicationContext();
			instance.mQueue = PTVolley.newRequestQueue(context.getApplicationContext());

			// With no meta-data the bundle is null and getString throws a NullPointerException;
			// the catch then leaves the key empty, and requests go out with an empty Authorization
			// value.
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				instance.mAuthorizationKey = "Token token="+bundle.getString(API_KEY_TAG);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Settings settings = Settings.getInstance(context);
			// The advertising ID is fetched only when none is stored; a failed fetch stores null,
			// which this test treats as missing.
			if (settings.getAdvertisingId() == null || settings.getAdvertisingId().equals("")) {
				initAdvertId(context);
			}else{
				Utils.print("AdvertId = " + settings.getAdvertisingId());
			}
		}
		return instance;
	}

	/**
	 * Looks up the Play services advertising ID synchronously and stores it in Settings, storing
	 * null when the lookup fails.
	 */
	private static void initAdvertId(Context context){
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
			e.printStackTrace();
		}
		String advertId = null;
		// When the lookup threw, adInfo is still null, so getId raises the NullPointerException
		// caught below and advertId stays null.
		try{
			advertId = adInfo.getId();
		}catch (NullPointerException e){
			e.printStackTrace();
		}
		Utils.print("AdvertId = " + advertId);
		Settings.getInstance(context).setAdvertisingId(advertId);
	}

	/**
	 * Builds a fresh map holding only the Authorization entry; every request built here overrides
	 * getHeaders to return it.
	 */
	private Map<String, String> getValteRexHeader() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_AUTHORIZATION_KEY, mAuthorizationKey);
		return headers;
	}

	/**
	 * Adds device, app and SDK fields to params, overwriting keys of the same name; it is used on
	 * event bodies, the validation body and the nested device_data of prediction requests.
	 */
	private void addDeviceParams(JSONObject params) throws JSONException {
		params.put("device_id", Utils.getDeviceIdentifier(mContext));
		params.put("platform", "android");
		params.put("platform_version", android.os.Build.VERSION.RELEASE);
		params.put("app_id", mContext.getPackageName()); // The package name of the app will be appId
		

		// If the package lookup fails, app_version and app_build are left out and the other fields
		// are still added.
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			String version = pInfo.versionName;
			// Prefixing "" turns a null versionName into the string "null", so the key is kept
			// instead of being removed by put.
			params.put("app_version", "" + version);
			params.put("app_build", "" + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		params.put("device_model", android.os.Build.MODEL);
		params.put("device_vendor", android.os.Build.BRAND);
		params.put("sdk_version", "4.1.1");

		Settings settings = Settings.getInstance(mContext);
		if (settings.isAdvertisingTrackingEnable()) {
			params.put("advertising_id", Settings.getInstance(mContext).getAdvertisingId()); // Passed only if advertising tracking is enabled
		}

		try {
			params.put("activity_recognition_delay", Settings.getInstance(mContext).getServerActivityRecognitionDelaySecs());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Event retry policy with 2500 as its first argument and SDK_EVENT_RETRIES (3) as the retry
	 * count; each request gets its own policy object.
	 */
	private PTDefaultRetryPolicy getValteRexRetryPolicy() {
		return new PTDefaultRetryPolicy(2500, SDK_EVENT_RETRIES, 1.0f);
	}

	/**
	 * Callback for the blocking calls; failure codes are an HTTP status, 401 when the server
	 * answers success false, -1 when no status is available, and -2 for an out-of-memory error
	 * during a prediction upload.
	 */
	public interface ServerCallListener {
		public void onResponseSuccess(JSONObject response);
        public void onResponseFailure(int code, String errorMessage);
	}
	
	/**
	 * Makes a blocking POST call to validate the API key and reports the result to the listener.
	 * 
	 * @param keyValidationListener
	 */
	public void validateAPIKey(final ServerCallListener keyValidationListener) {

		// The validation body holds only device fields; a JSON error leaves the remaining keys
		// out, but the request is still sent.
		JSONObject params = new JSONObject();
		try {
			addDeviceParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		String url = Url.validateAPIKeyURL();
		Utils.print("Url:" + url);
		
		PTRequestFuture<JSONObject> future = PTRequestFuture.newFuture();
		
        // Method 1 is POST in Volley's Request.Method; the future serves as both the success and
        // the error listener, so get() either returns the body or throws.
        PTJsonObjectRequest jsObjRequest = new PTJsonObjectRequest
                        (1, url, params, future, future) {
    		/** Passing some request headers. */
    		@Override
    		public Map<String, String> getHeaders() throws PTAuthFailureError {
    			return getValteRexHeader();
    		}
        };
        
        jsObjRequest.setRetryPolicy(getValteRexRetryPolicy());
        
        // The request is queued before get() so that the future can receive its result; get() then
        // waits on the calling thread.
        this.mQueue.add(jsObjRequest);

        JSONObject response=null;
        try {
        	response = future.get(); // this will block until the result is available
        	// A body with no success field throws a JSONException; its cause is null, so the error
        	// lookup below fails and the -1 branch runs.
        	if(response.getBoolean(SUCCESS)){
				keyValidationListener.onResponseSuccess(response);
				Log.write("ServerCalls.validateAPIKey.Success");
			}else{
				keyValidationListener.onResponseFailure(401, null);
				Log.write("ServerCalls.validateAPIKey.Failure(401)");
			}

        	Utils.print("<<<>>> response " + response);
        } catch (Exception e) {
			try{
				Utils.print("<<<>>> response " + response);
				// Network failures arrive wrapped, with a PTVolleyError as the cause; if the cause
				// has another type or no networkResponse, the cast or field access throws and the
				// nested catch reports -1.
				PTVolleyError error = (PTVolleyError) e.getCause();
				keyValidationListener.onResponseFailure(error.networkResponse.statusCode, null);
				Log.write("ServerCalls.validateAPIKey.Failure Code="+error.networkResponse.statusCode);
			}catch(Exception nullException){
				keyValidationListener.onResponseFailure(-1, null);
				Log.write("ServerCalls.validateAPIKey.Failure(-1)");
			}
		}
	}

	/**
	 * Reports battery statistics as a battery_level event; any exception, including one from a
	 * null batteryStats, is logged and nothing is sent.
	 */
	public void sendBatteryStatus(BatteryStats batteryStats){
		try {

			String url = Url.transmitBatteryStatusURL();
			JSONObject parameters = new JSONObject();

			parameters.put("battery_level_at_start", batteryStats.levelAtStart);
			parameters.put("battery_level_at_end", batteryStats.levelAtEnd);
			parameters.put("battery_level_check_interval", batteryStats.levelCheckInterval);
			parameters.put("battery_level_recharged_in_interval", batteryStats.isRechargedInInterval);

			parameters.put("battery_capacity", batteryStats.batteryCapacity);
			parameters.put("battery_health", batteryStats.batteryHealth);
			parameters.put("battery_technology", batteryStats.batteryTechnology);

			parameters.put("tragga_running", batteryStats.isTraggaRunning);

			parameters.put("event", "battery_level");
			parameters.put("client_event_uuid", batteryStats.batteryEventId);

			// Battery events nest under "event", while vacated, parked and searching events nest
			// under "parking".
			sendTraggaEventCall(new PTTraggaEventObject(url, parameters, "event"));
		} catch (Exception e) {
			Log.write(e);
		}
	}

	/**
	 * Reports that the vehicle was vacated, using the Store's start time and start location, and
	 * returns the event object once the POST is queued, before any response; on an exception while
	 * building it logs and returns an empty PTTraggaEventObject.
	 */
	public PTTraggaEventObject sendVacatedEventCall(Store mStore) {
		PTTraggaEventObject traggaEventObject;
		try {

			String url = Url.getVacatedEventURL();
			JSONObject parameters = new JSONObject();

			parameters.put("vacated_at", Utils.timeStampToISO8601String(mStore.getStartTime()));
			parameters.put("vacated_latitude", String.valueOf(mStore.getStartLocation().getLatitude()));
			parameters.put("vacated_longitude", String.valueOf(mStore.getStartLocation().getLongitude()));
			parameters.put("parking_latitude", String.valueOf(mStore.getStartLocation().getLatitude()));
			parameters.put("parking_longitude", String.valueOf(mStore.getStartLocation().getLongitude()));
			parameters.put("parking_gps_accuracy", String.valueOf(mStore.getStartLocation().getAccuracy()));
			parameters.put("event", "vacated");
			parameters.put("mode_of_transport",mStore.getTransportMode().getValue());

			parameters.put("trip_segment_uuid", mStore.getTripSegmentUUID());
			parameters.put("client_event_uuid", mStore.getmCurrentEventUUID());
			// JSONObject.put with a null value removes the key, so when there is no departure zone
			// the body has no zone field at all.
			parameters.put("zone", (mStore.getmDepartureZone()!=null)?
					mStore.getmDepartureZone().zoneType.toString() : null);

			traggaEventObject = new PTTraggaEventObject(url,parameters,"parking");
			sendTraggaEventCall(traggaEventObject);

		} catch (Exception e) {
			Log.write(e);
			traggaEventObject = new PTTraggaEventObject();
		}
		return traggaEventObject;
	}

	/**
	 * Reports a cancelled vacate and park pair: the result's enum name goes in info, the two
	 * Location arguments give the vacated and parking coordinates, and the two mask times become
	 * ISO 8601 strings; the UUIDs come from the Store singleton rather than from a parameter.
	 */
	public PTTraggaEventObject sendVacatedParkingCanceledEventCall(TripResult.Result result, Location vacatedLocation, Location location, long mVehicleVacatedForMask, long mParkingDetectedForMask) {
		PTTraggaEventObject traggaEventObject;
		try {

			String url = Url.getVacatedParkingCancelledEventURL();
			JSONObject parameters = new JSONObject();

			parameters.put("info", result.name());
			parameters.put("event", "vacated_parking_canceled");
			parameters.put("vacated_latitude", String.valueOf(vacatedLocation.getLatitude()));
			parameters.put("vacated_longitude", String.valueOf(vacatedLocation.getLongitude()));
			parameters.put("parking_latitude", String.valueOf(location.getLatitude()));
			parameters.put("parking_longitude", String.valueOf(location.getLongitude()));
			parameters.put("parking_gps_accuracy", String.valueOf(location.getAccuracy()));
			parameters.put("vacated_at", Utils.timeStampToISO8601String(mVehicleVacatedForMask));
			parameters.put("parked_at", Utils.timeStampToISO8601String(mParkingDetectedForMask));

			parameters.put("trip_segment_uuid", Store.getInstance().getTripSegmentUUID());
			parameters.put("client_event_uuid", Store.getInstance().getmCurrentEventUUID());

			traggaEventObject = new PTTraggaEventObject(url,parameters,"event");
			sendTraggaEventCall(traggaEventObject);

		} catch (Exception e) {
			Log.write(e);
			traggaEventObject = new PTTraggaEventObject();
		}
		return traggaEventObject;
	}

	/**
	 * Reports a server transport-mode prediction for a trip segment; an empty or null
	 * transportMode falls back to the Store singleton's current mode, and the return works as in
	 * sendVacatedEventCall.
	 */
	public PTTraggaEventObject sendSTMPEventCall(PIOTripSegment tripSegment, String transportMode) {
		PTTraggaEventObject traggaEventObject;
		try {

			String url = Url.getSTMPEventURL();
			JSONObject parameters = new JSONObject();

			parameters.put("event", "stmp");
			parameters.put("vacated_latitude", String.valueOf(tripSegment.departureLocation.getLatitude()));
			parameters.put("vacated_longitude", String.valueOf(tripSegment.departureLocation.getLongitude()));
			parameters.put("vacated_at", Utils.dateToISO8601String(tripSegment.departureTime));
			parameters.put("mode_of_transport", TextUtils.isEmpty(transportMode)? Store.getInstance().getTransportMode().getValue() : transportMode);

			parameters.put("trip_segment_uuid", tripSegment.UUID);
			parameters.put("client_event_uuid", tripSegment.event_UUID);

			traggaEventObject = new PTTraggaEventObject(url,parameters,"event");
			sendTraggaEventCall(traggaEventObject);

		} catch (Exception e) {
			Log.write(e);
			traggaEventObject = new PTTraggaEventObject();
		}
		return traggaEventObject;
	}

	/**
	 * Runs sendExceptionEvent in an AsyncTask's doInBackground so the caller does none of the
	 * location read or JSON building; the prediction upload's failure paths use it.
	 */
	public void sendExceptionEventInThread(final String exceptionName, final String info){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				sendExceptionEvent(exceptionName,info);
				return null;
			}
		}.execute();
	}

	/**
	 * Reports an exception name and info string; the client event UUID is derived from the context
	 * and the current time in milliseconds.
	 */
	public void sendExceptionEvent(String exceptionName, String info) {
		try {

			String url = Url.getExceptionEventURL();
			JSONObject parameters = new JSONObject();

			parameters.put("exception_name", exceptionName);
			parameters.put("info", info);
			parameters.put("event", "exception");

			parameters.put("client_event_uuid", Utils.getEventUDID(mContext,System.currentTimeMillis()));

			sendTraggaEventCall(new PTTraggaEventObject(url, parameters, "event"));

		} catch (Exception e) {
			Log.write(e);
		}
	}

	/**
	 * Reports a parking event: start location and time fill the vacated fields, end location and
	 * time fill the parking fields, and the arrival zone, when present, fills zone; it returns as
	 * sendVacatedEventCall does.
	 */
	public PTTraggaEventObject sendParkedEventCall(Store mStore) {
		PTTraggaEventObject traggaEventObject;
		try {

			String url = Url.getParkedEventURL();
			JSONObject parameters = new JSONObject();

			parameters.put("event", "parked");
			parameters.put("vacated_latitude", String.valueOf(mStore.getStartLocation().getLatitude()));
			parameters.put("vacated_longitude", String.valueOf(mStore.getStartLocation().getLongitude()));
			parameters.put("parking_latitude", String.valueOf(mStore.getEndLocation().getLatitude()));
			parameters.put("parking_longitude", String.valueOf(mStore.getEndLocation().getLongitude()));
			parameters.put("parking_gps_accuracy", String.valueOf(mStore.getEndLocation().getAccuracy()));
			parameters.put("vacated_at", Utils.timeStampToISO8601String(mStore.getStartTime()));
			parameters.put("parked_at", Utils.timeStampToISO8601String(mStore.getEndTime()));

			parameters.put("mode_of_transport",mStore.getTransportMode().getValue());
			parameters.put("trip_segment_uuid", mStore.getTripSegmentUUID());
			parameters.put("client_event_uuid", mStore.getmCurrentEventUUID());

			parameters.put("zone", (mStore.getmArrivalZone()!=null)?
					mStore.getmArrivalZone().zoneType.toString() : null);

			traggaEventObject = new PTTraggaEventObject(url,parameters,"parking");
			sendTraggaEventCall(traggaEventObject);

		} catch (Exception e) {
			Log.write(e);
			traggaEventObject = new PTTraggaEventObject();
		}
		return traggaEventObject;
	}

	/**
	 * Reports a searching event around lastKnownVacatedLocation; concatenating with "" gives the
	 * same coordinate text that String.valueOf gives in the other events.
	 */
	public void sendSearchingEventCall(Location lastKnownVacatedLocation, Location location, long vehicleVacatedAt) {
		try {

			String url = Url.getSearchingEventURL();
			JSONObject parameters = new JSONObject();

			parameters.put("event", "searching");
			parameters.put("vacated_at", Utils.timeStampToISO8601String(vehicleVacatedAt));
			parameters.put("vacated_latitude", ""+lastKnownVacatedLocation.getLatitude());
			parameters.put("vacated_longitude", ""+lastKnownVacatedLocation.getLongitude());

			parameters.put("trip_segment_uuid", Store.getInstance().getTripSegmentUUID());
			parameters.put("client_event_uuid", Store.getInstance().getmCurrentEventUUID());

			sendTraggaEventCall(new PTTraggaEventObject(url,parameters,"parking"));

		} catch (Exception e) {
			Log.write(e);
		}
	}

	/**
	 * Sends the stamina-mode-detected event, carrying only the event name and a time-based UUID
	 * besides the common fields.
	 */
	public void sendSonyStaminaActiveEventCall() {
		try {

			String url = Url.getTransmitSonyStaminaActive();
			JSONObject parameters = new JSONObject();

			parameters.put("event", "Sony-stamina-mode-detected-on");

			parameters.put("client_event_uuid", Utils.getEventUDID(mContext,System.currentTimeMillis()));

			sendTraggaEventCall(new PTTraggaEventObject(url, parameters, "event"));

		} catch (Exception e) {
			Log.write(e);
		}
	}

	/**
	 * Shared send path for every event method: it adds common fields to the event's parameters,
	 * nests them under the parent tag and enqueues an asynchronous POST; JSON errors propagate to
	 * the caller, which logs them.
	 */
	private void sendTraggaEventCall(final PTTraggaEventObject traggaEventObject) throws JSONException {

		String url = traggaEventObject.getUrl();
		final JSONObject params = traggaEventObject.getParameters();
		String parentJsonTag = traggaEventObject.getParentJsonTag();

		Utils.print("Url:" + url);
		try {
			final Location currentLoc = PIOLocationService.getLastLocation();

			// Only a non-null last location adds the user_* keys.
			if (currentLoc != null) {
				params.put("user_latitude",
						String.valueOf(currentLoc.getLatitude()));
				params.put("user_longitude",
						String.valueOf(currentLoc.getLongitude()));
				params.put("user_gps_accuracy",
						String.valueOf(currentLoc.getAccuracy()));
			}
		} catch (Exception nullPointer){
			// The user location is optional; the event is sent without it
		}

		// These are set after the caller's fields, so they overwrite earlier values; the
		// client_event_created_at set by sendAppOnCreateEvent is replaced by this later timestamp.
		params.put("auto_detected", "true");
		params.put("client_event_created_at", Utils.timeStampToISO8601String(System.currentTimeMillis()));
		addDeviceParams(params);
		addCustomParams(params);
		// For example, parent tag "parking" with {event: parked, ...} gives the body {"parking":
		// {"event": "parked", ...}}.
		final JSONObject finalParam = new JSONObject();
		finalParam.put(parentJsonTag, params);

		Log.write("Params = " + finalParam.toString());

		PTJsonObjectRequest postRequest = new PTJsonObjectRequest(Request.Method.POST,
				url, finalParam, new PTResponse.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Success and error both update the last active time, so it records
							// the latest server round trip whatever its outcome.
							Store.setLastActiveTime(mContext,System.currentTimeMillis());
							Log.write("ServerCalls-"+params.get("event")+"-log_call_success, "+System.currentTimeMillis());
							Utils.print("response:" + response);
						} catch (Exception e) {
							Log.write(e);
						}
					}
				}, new PTResponse.ErrorListener() {
					@Override
					public void onErrorResponse(PTVolleyError error) {
						try {
							Store.setLastActiveTime(mContext,System.currentTimeMillis());
							Log.write("ServerCalls-"+params.get("event")+"-log_call_error, "+System.currentTimeMillis());
							Utils.print("error:" + error.networkResponse);
						} catch (Exception e) {
							Log.write(e);
						}
					}
				}) {

			/** Passing some request headers. */
			@Override
			public Map<String, String> getHeaders() throws PTAuthFailureError {
				return getValteRexHeader();
			}
			
		};
		postRequest.setRetryPolicy(getValteRexRetryPolicy());
		this.mQueue.add(postRequest);
	}

	/**
	 * Copies the Store's custom parameter map into a nested custom_data object; an empty map still
	 * sends an empty object.
	 */
	private void addCustomParams(JSONObject params) throws JSONException {
		JSONObject customParamsJSON = new JSONObject(Store.getInstance().getCustomParamsMap(mContext));
		params.put("custom_data",customParamsJSON);
	}

	/**
	 * Builds and uploads sensor features for a transport-mode prediction, blocking until a
	 * response arrives; the result or failure goes to serverCallListener, and the inner params
	 * object is returned in every case, only partly filled if building failed.
	 */
	public JSONObject sendTransportModePredictionCall(final JSONObject sensorTimeSeries, final JSONArray jsonSensorFramesData, final ServerCallListener serverCallListener) {

        JSONObject params = new JSONObject();
		try {
			Utils.print("STMP,SENDING SERVER CALL.");

			String did = Utils.getDeviceIdentifier(mContext);

			// For example, time 1234 and device id d give time_series_uuid "1234_d", which is
			// unique per device per millisecond.
			params.put("time_series_uuid", System.currentTimeMillis()+"_"+did);

			// trip_uuid is built from the trip start time and the device id
			params.put("trip_uuid", Store.getInstance().getStartTime()+"_"+did);
			params.put("trip_segment_uuid", Store.getInstance().getTripSegmentUUID());

			Log.writeSTMP("trip_uuid = "+Store.getInstance().getStartTime()+"_"+did);

            JSONObject deviceDataJson = new JSONObject();
            addDeviceParams(deviceDataJson);
			params.put("device_data", deviceDataJson);

			// Booleans are sent as 1 or 0, and each sensor rate is read from Settings, with a
			// microsecond default, then passed through Utils.getMicrosToHz before it is sent.
			Settings settings = Settings.getInstance(mContext);
            JSONObject configurationJson = new JSONObject();
            configurationJson.put("server_transport_mode_prediction_recording_length_seconds", settings.getInt("server_transport_mode_prediction_recording_length_seconds", Settings.DEFAULT_STMP_RECORDING_LENGTH_SECONDS));
            configurationJson.put("server_transport_mode_prediction_interval_delay_seconds", settings.getInt("server_transport_mode_prediction_interval_delay_seconds", Settings.DEFAULT_STMP_INTERVAL_DELAY_SECONDS));
            configurationJson.put("server_transport_mode_prediction_rotation_enabled", settings.getBoolean("server_transport_mode_prediction_rotation_enabled", false)? 1 : 0);
            configurationJson.put("server_transport_mode_prediction_acceleration_enabled", settings.getBoolean("server_transport_mode_prediction_acceleration_enabled", false)? 1 : 0);
            configurationJson.put("server_transport_mode_prediction_rotation_vector_enabled", settings.getBoolean("server_transport_mode_prediction_rotation_vector_enabled", false)? 1 : 0);
            configurationJson.put("server_transport_mode_prediction_game_rotation_vector_enabled", settings.getBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", false)? 1 : 0);
            configurationJson.put("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", settings.getBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false)? 1 : 0);
            configurationJson.put("server_transport_mode_prediction_pressure_enabled", settings.getBoolean("server_transport_mode_prediction_pressure_enabled", false)? 1 : 0);
            configurationJson.put("server_transport_mode_prediction_azimuth_pitch_roll_enabled", settings.getBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false)? 1 : 0);
            configurationJson.put("server_transport_mode_prediction_acceleration_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_acceleration_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configurationJson.put("server_transport_mode_prediction_rotation_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_rotation_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configurationJson.put("server_transport_mode_prediction_rotation_vector_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configurationJson.put("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configurationJson.put("server_transport_mode_prediction_game_rotation_vector_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_game_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configurationJson.put("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configurationJson.put("server_transport_mode_prediction_pressure_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_pressure_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));

			params.put("configuration", configurationJson);

			params.put("sensor_time_series_features", sensorTimeSeries);
			params.put("sensor_time_series_windowed_features", jsonSensorFramesData);

			final JSONObject finalParam = new JSONObject();
			finalParam.put("transport_mode_prediction_request", params);

			String url = Url.getSTMPredictionURL(mContext);
			Utils.print("Url:" + url);

			// Serialized once so that its length can be logged and the same string sent as the
			// body.
			final String paramString = finalParam.toString();
			Log.writeSTMP("Sending Call, Params length = "+paramString.length());

			PTRequestFuture<JSONObject> future = PTRequestFuture.newFuture();

			PTJsonObjectRequest jsObjRequest = new PTJsonObjectRequest
					(Request.Method.POST, url, paramString, future, future) {
				/** Passing some request headers. */
				@Override
				public Map<String, String> getHeaders() throws PTAuthFailureError {
					return getValteRexHeader();
				}
			};

			// This upload uses its own retry policy instead of the shared event one, with 0 and -1
			// as its first two arguments.
			jsObjRequest.setRetryPolicy(new PTDefaultRetryPolicy(0, -1, 1.0f));

			mQueue.add(jsObjRequest);

			Log.writeSTMP("Before STMP Call");

			JSONObject response = future.get(); // this will block until the result is available
			Log.writeSTMP("After STMP Call Success Response");

			serverCallListener.onResponseSuccess(response);
			Utils.print("<<<>>> response STMP:" + response);

		} catch (OutOfMemoryError outOfMemoryError) {
			// OutOfMemoryError is an Error, not an Exception, so it needs this separate catch; it
			// is reported with code -2.
			sendExceptionEventInThread("OutOfMemoryError","STMP");
			serverCallListener.onResponseFailure(-2, "OutOfMemoryError");
			Log.write("OutOfMemoryError Error!");
			outOfMemoryError.printStackTrace();
		} catch (Exception e) {
			// The simple class name plus the message becomes the failure text, such as
			// "ExecutionException - msg"; errorCode stays -1 unless the cause is a PTVolleyError
			// with a network response.
			String exception = e.getClass().getSimpleName();
			int errorCode = -1;
			try{
				exception = exception +" - "+ e.getMessage();
			}catch(Exception iE) {
			}

			try{
				errorCode = ((PTVolleyError)e.getCause()).networkResponse.statusCode;
			}catch(Exception iE) {
			}

			sendExceptionEventInThread(e.getClass().getSimpleName(),"STMP");

			serverCallListener.onResponseFailure(errorCode, exception);
			Log.write(e);
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Reports an app restart, with the seconds since the app was last active and the last seen
	 * activity UUID nested in info.
	 */
	public void sendAppOnCreateEvent(long secondsSinceLastActive, String activityUUID) {
		try {
			String url = Url.getEventsUrl();

			JSONObject eventInfoJson = new JSONObject();
			eventInfoJson.put("seconds_since_last_active", String.valueOf(secondsSinceLastActive));
			eventInfoJson.put("last_seen_activity", activityUUID);

			JSONObject parameters = new JSONObject();
			parameters.put("info", eventInfoJson);
			parameters.put("event", "app_recreated");
			parameters.put("client_event_created_at", Utils.timeStampToISO8601String(System.currentTimeMillis()));

			sendTraggaEventCall(new PTTraggaEventObject(url, parameters, "event"));
		} catch (Exception e) {
			Log.write(e);
		}
	}
}
