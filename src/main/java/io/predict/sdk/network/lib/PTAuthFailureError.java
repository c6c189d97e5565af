/*
 * Volley's AuthFailureError under this package's name, adding nothing to it.
 */
package io.predict.sdk.network.lib;

import com.android.volley.AuthFailureError;

public class PTAuthFailureError extends AuthFailureError {
}
