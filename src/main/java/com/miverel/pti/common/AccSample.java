/*
 * A mutable holder of one three-axis reading and its time, filled either through the four-argument
 * constructor or field by field after the empty one.
 */
package com.miverel.pti.common;

/**
 * One accelerometer sample in m/s² with its timestamp in ms. Mutable, because ring buffers reuse
 * their objects.
 */
public class AccSample {

    private float x;
    private float y;
    private float z;
    private long timestamp;

    /**
     * Leaves every axis and the timestamp at 0 until the setters fill them, as for a slot created
     * ahead of use in a buffer.
     */
    public AccSample() {
    }

    public AccSample(float x, float y, float z, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
