package io.predict;

/**
 * Transport mode reported to the host app in a trip segment.
 */
public enum TransportationMode {
    CAR,
    NON_CAR,
    BICYCLE,
    TRAIN,
    NON_TRAIN,
    UNDETERMINED
}
