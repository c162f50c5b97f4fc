/*
 * Immutable value holder for an MQTT broker's address, port, ping interval, user name and
 * password, compared by value so that two instances built from the same five values are equal and
 * hash alike.
 */
package com.miverel.neoprotect.model;

import java.util.Objects;

public class MqttServerInfo {

    private final String address;
    private final int port;
    private final int pingInterval;
    private final String username;
    private final String password;

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public MqttServerInfo(String address, int port, int pingInterval, String username, String password) {
        this.address = address;
        this.port = port;
        this.pingInterval = pingInterval;
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) return true;
        if (otherObject == null) return false;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to a
        // plain MqttServerInfo even with identical fields.
        if (getClass() != otherObject.getClass()) return false;
        MqttServerInfo other = (MqttServerInfo) otherObject;
        return (address.equals(other.address) &&
                port == other.port &&
                pingInterval == other.pingInterval &&
                username.equals(other.username) &&
                password.equals(other.password));
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects always produce equal
        // hash codes.
        return Objects.hash(address, port, pingInterval, username, password);
    }
}
