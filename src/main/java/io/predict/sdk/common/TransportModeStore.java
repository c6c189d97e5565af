/*
 * Lists the internal transport modes with their string values and maps them to the public
 * TransportationMode used in callbacks.
 */
package io.predict.sdk.common;

import io.predict.TransportationMode;

public enum TransportModeStore {

    CAR("car"),
    NON_CAR("non-car"),
    ALL("all"),
    UNDETERMINED("undetermined"),
    BICYCLE("bicycle"),
    TRAIN("train"),
    NON_TRAIN("non-train");

    private String mValue;

    TransportModeStore(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Matches the constant name, not mValue, ignoring case, and falls back to CAR for anything
     * else. For example, "non_car" gives NON_CAR, while "non-car" and null give CAR.
     */
    public static TransportModeStore getMode(String mode) {
        TransportModeStore TransportMode = CAR;
        for (TransportModeStore transportModeEnum : values()) {
            if (transportModeEnum.toString().equalsIgnoreCase(mode)) {
                TransportMode = transportModeEnum;
                break;
            }
        }
        return TransportMode;
    }

    public TransportationMode getCallbackTransportMode() {
        // ALL and UNDETERMINED both reach the default branch and map to UNDETERMINED.
        switch (this) {
            case CAR:
                return TransportationMode.CAR;
            case NON_CAR:
                return TransportationMode.NON_CAR;
            case BICYCLE:
                return TransportationMode.BICYCLE;
            case TRAIN:
                return TransportationMode.TRAIN;
            case NON_TRAIN:
                return TransportationMode.NON_TRAIN;
            default:
                return TransportationMode.UNDETERMINED;
        }
    }
}
