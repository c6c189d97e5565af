package io.predict;

/**
 * Tracker status answered by PredictIO.getStatus.
 */
public enum PredictIOStatus {
    ACTIVE,
    IN_ACTIVE,
    LOCATION_DISABLED,
    AIRPLANE_MODE_ENABLED,
    INSUFFICIENT_PERMISSION
}
