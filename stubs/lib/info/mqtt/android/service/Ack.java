/*
 * A small stand-in for the Android MQTT service library (info.mqtt.android.service), written from
 * the app's calls.
 */
package info.mqtt.android.service;

/**
 * How received messages are acknowledged. AUTO_ACK: as soon as the callback has been handed the
 * message.
 */
public enum Ack {
    AUTO_ACK
}
