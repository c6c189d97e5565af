/* Stand-in for Crashlytics, a crash reporting service; nothing is reported here. */
package com.crashlytics.android;

public class Crashlytics {
}
