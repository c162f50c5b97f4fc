/*
 * Server description for the HTTPS channel; the constructor passes every other setting unchanged,
 * in the same order, to ServerInfo.
 */
package com.miverel.neoprotect.model;

public class HttpServerInfo extends ServerInfo {

    public HttpServerInfo(String nodeType, String address, int port, boolean registration, boolean sendConfigurationOnDemand, boolean receiveEvent, int pingInterval) {
        // The channel type is always "https".
        super("https", nodeType, address, port, registration, sendConfigurationOnDemand, receiveEvent, pingInterval);
    }

}
