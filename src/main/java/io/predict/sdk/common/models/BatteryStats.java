/*
 * Holds one battery reading taken over an interval, and toString renders it for logging.
 */
package io.predict.sdk.common.models;

public class BatteryStats {
    public float levelAtStart;
    public float levelAtEnd;
    public long levelCheckInterval;
    public int isRechargedInInterval;
    public double batteryCapacity;
    public String batteryHealth;
    public String batteryTechnology;
    public int isTraggaRunning;
    public String batteryEventId;

    @Override
    public String toString() {
        // batteryEventId is the only field left out of this text.
        return "BatteryStats{" +
                "levelAtStart=" + levelAtStart +
                ", levelAtEnd=" + levelAtEnd +
                ", levelCheckInterval=" + levelCheckInterval +
                ", isRechargedInInterval=" + isRechargedInInterval +
                ", batteryCapacity=" + batteryCapacity +
                ", batteryHealth='" + batteryHealth + '\'' +
                ", batteryTechnology='" + batteryTechnology + '\'' +
                ", isTraggaRunning=" + isTraggaRunning +
                '}';
    }
}
