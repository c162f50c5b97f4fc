package com.miverel.neoprotect.model;

public class HttpServerInfo extends ServerInfo {

    public HttpServerInfo(String address, String nodeType, int port, boolean tls, boolean longPolling, boolean ipValidation, int priority) {
        // Protocol is always "https" whatever the tls flag says.
        super("https", address, nodeType, port, tls, longPolling, ipValidation, priority);
    }

}
