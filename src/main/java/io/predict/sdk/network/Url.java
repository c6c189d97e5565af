/*
 * Each endpoint is a fixed path appended to a base URL that is read again on every call, so a
 * system property set at run time applies to the next URL built.
 */
package io.predict.sdk.network;

import android.content.Context;
import android.text.TextUtils;

import io.predict.sdk.detection.Settings;

/**
 * Endpoints of the API server, all on one base URL. The system property io.predict.api_base_url
 * replaces the vendor's base, e.g. to point the SDK at a server on this machine.
 */
public class Url {

    public static final String BASE_URL_PROPERTY = "io.predict.api_base_url";
    private static final String DEFAULT_BASE_URL = "https://api.sdkvendor.example/v3/";

    private static String getBaseUrl() {
        // Paths are appended with no separator, so an override must end with "/" just as the
        // default does.
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static String validateAPIKeyURL() {
        return getBaseUrl() + "key_validations";
    }

    public static String transmitBatteryStatusURL() {
        return getBaseUrl() + "events/battery_level";
    }

    public static String getVacatedEventURL() {
        return getBaseUrl() + "parkings/vacated";
    }

    public static String getVacatedParkingCancelledEventURL() {
        return getBaseUrl() + "events/vacated_parking_canceled";
    }

    public static String getSTMPEventURL() {
        return getBaseUrl() + "events/stmp";
    }

    public static String getExceptionEventURL() {
        return getBaseUrl() + "events/exception";
    }

    public static String getParkedEventURL() {
        return getBaseUrl() + "parkings/parked";
    }

    public static String getSearchingEventURL() {
        return getBaseUrl() + "parkings/searching";
    }

    public static String getTransmitSonyStaminaActive() {
        return getBaseUrl() + "events/sony_stamina";
    }

    public static String getEventsUrl() {
        return getBaseUrl() + "events";
    }

    /**
     * A non-empty prediction URL in Settings is used as given; null or empty falls back to the
     * base plus "transport_mode_predictions".
     */
    public static String getSTMPredictionURL(Context context) {
        String url = Settings.getInstance(context).getString(Settings.PREF_TRANSPORT_MODE_PREDICTION_SERVICE_URL, null);
        return TextUtils.isEmpty(url) ? getBaseUrl() + "transport_mode_predictions" : url;
    }
}
