/*
 * Receives the search metrics of one recording through a single callback.
 */
package io.predict.testapp.parkybot;

public interface PBRecorderInterface {

    void logSDKEventMetrics(SDKEventMetrics metrics);
}
