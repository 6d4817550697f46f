package com.epson.moverio.hardware.sensor;

/**
 * Receives the readings of the sensors opened through SensorManager. Called on the sensor read
 * task's thread.
 */
public interface SensorDataListener {
    void onSensorDataChanged(SensorData data);
}
