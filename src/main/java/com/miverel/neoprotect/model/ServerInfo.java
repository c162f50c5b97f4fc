/*
 * Abstract, immutable base holding a server's channel type, node type, address, port, ping
 * interval and three boolean flags; being abstract, it is only ever created through a subclass
 * constructor, and its values are then read only through the getters.
 */
package com.miverel.neoprotect.model;

public abstract class ServerInfo {

    private final String channelType;
    private final String nodeType;
    private final String address;
    private final int port;
    private final boolean registration;
    private final boolean sendConfigurationOnDemand;
    private final boolean receiveEvent;
    private final int pingInterval;

    public String getChannelType() {
        return channelType;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public boolean isRegistration() {
        return registration;
    }

    public boolean isSendConfigurationOnDemand() {
        return sendConfigurationOnDemand;
    }

    public boolean isReceiveEvent() {
        return receiveEvent;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    /**
     * All eight values are set once here; every field is final, so an instance never changes after
     * construction.
     */
    public ServerInfo(String channelType, String nodeType, String address, int port, boolean registration, boolean sendConfigurationOnDemand, boolean receiveEvent, int pingInterval) {
        this.channelType = channelType;
        this.nodeType = nodeType;
        this.address = address;
        this.port = port;
        this.registration = registration;
        this.sendConfigurationOnDemand = sendConfigurationOnDemand;
        this.receiveEvent = receiveEvent;
        this.pingInterval = pingInterval;
    }
}
