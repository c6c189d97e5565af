package io.predict.testapp.parkybot;

/**
 * Search metrics of one recording: when the final search began, when the points peaked, and the
 * score at the end.
 */
public class SDKEventMetrics {

    public long finalSearchStartTime;
    public long peekTime;
    public double finalScore;
}
