/*
 * The MQTT broker of the server stand-in (StubServer): Moquette over TLS only, on localhost, with
 * the stand-in's localhost certificate, no persistence and no telemetry. It publishes the commands
 * a run sends and records what the clients publish (the app's ACKs and pings) and subscribe to.
 */
package com.miverel.stubserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;

public class StubBroker extends AbstractInterceptHandler {
    public record Message(String clientId, String topic, String payload) {}

    private final Server server = new Server();
    private final List<Message> published = new CopyOnWriteArrayList<>();
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();
    private int port;

    void start(KeyManagerFactory kmf, int sslPort) throws IOException {
        if (sslPort == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                sslPort = free.getLocalPort();
            }
        }
        port = sslPort;
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "disabled");
        properties.setProperty("ssl_port", Integer.toString(sslPort));
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        server.startServer(new MemoryConfig(properties), List.of(this),
                () -> {
                    try {
                        return SslContextBuilder.forServer(kmf).sslProvider(SslProvider.JDK).build();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }, null, null);
        // Moquette binds a moment after startServer; its own port lookup races with the bind, so
        // this waits until the port takes connections.
        for (int i = 0; i < 100 && !listening(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void stop() {
        server.stopServer();
    }

    int port() {
        return port;
    }

    void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "stubserver");
    }

    /** What the clients published, in order (the app's PushId ACKs and empty pings on D2S/.../ACK). */
    public List<Message> published() {
        return published;
    }

    /** Topic filters the clients subscribed to: a command published before the app subscribes is lost. */
    public List<String> subscriptions() {
        return subscriptions;
    }

    @Override
    public String getID() {
        return "stubserver";
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        if (!"stubserver".equals(message.getClientID())) {
            published.add(new Message(message.getClientID(), message.getTopicName(),
                    message.getPayload().toString(StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage message) {
        subscriptions.add(message.getTopicFilter());
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }
}
