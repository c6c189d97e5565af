/*
 * Marker interface with no methods, so it declares nothing to implement.
 */
package io.predict.testapp.valterex;

public interface TripRecorderInterface {
}
