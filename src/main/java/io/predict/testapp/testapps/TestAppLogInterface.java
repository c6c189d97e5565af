/*
 * Receives each log message, one at a time, as plain text.
 */
package io.predict.testapp.testapps;

public interface TestAppLogInterface {

    void logMsg(String msg);
}
