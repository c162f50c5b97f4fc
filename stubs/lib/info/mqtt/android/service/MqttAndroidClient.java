/*
 * A small stand-in for the Android MQTT service library (info.mqtt.android.service), written from
 * the app's calls: a Paho MqttAsyncClient with in-memory persistence whose callbacks and action
 * listeners all run on the main looper. Failures, including those Paho throws at once, reach the
 * token's listener as onFailure.
 */
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final MqttAsyncClient client;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Paho acknowledges each message once messageArrived has been handed it, which is AUTO_ACK,
     * the only mode.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ack) {
        try {
            // The context goes unused in this stub, unlike the library, whose client binds through
            // it to the library's MqttService, which holds the connection.
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void setCallback(final MqttCallbackExtended callback) {
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                main.post(() -> callback.connectComplete(reconnect, serverURI));
            }

            @Override
            public void connectionLost(Throwable cause) {
                main.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                main.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                main.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options) {
        MainToken token = new MainToken();
        try {
            token.tok = client.connect(options, null, token);
        } catch (MqttException e) {
            token.failNow(e);
        }
        return token;
    }

    public IMqttToken disconnect() {
        MainToken token = new MainToken();
        try {
            token.tok = client.disconnect(null, token);
        } catch (MqttException e) {
            token.failNow(e);
        }
        return token;
    }

    public IMqttToken subscribe(String topic, int qos) {
        MainToken token = new MainToken();
        try {
            token.tok = client.subscribe(topic, qos, null, token);
        } catch (MqttException e) {
            token.failNow(e);
        }
        return token;
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) {
        MainToken token = new MainToken();
        try {
            token.tok = client.publish(topic, message, null, token);
        } catch (MqttException e) {
            token.failNow(e);
        }
        return token;
    }

    /**
     * Paho's token seen through a listener of its own. The outcome is kept, so a listener set
     * after the action has ended still hears it, once, on the main looper. Other calls go to
     * Paho's token, or describe the exception when Paho threw before making one.
     */
    private class MainToken implements IMqttDeliveryToken, IMqttActionListener {
        private volatile IMqttToken tok;
        private MqttException thrown;
        private IMqttActionListener listener;
        private Object userContext;
        private boolean done;
        private boolean delivered;
        private Throwable failure;

        void failNow(MqttException e) {
            thrown = e;
            onFailure(null, e);
        }

        @Override
        public synchronized void onSuccess(IMqttToken pahoToken) {
            done = true;
            deliver();
        }

        @Override
        public synchronized void onFailure(IMqttToken pahoToken, Throwable exception) {
            done = true;
            failure = exception;
            deliver();
        }

        @Override
        public synchronized void setActionCallback(IMqttActionListener listener) {
            this.listener = listener;
            deliver();
        }

        private void deliver() {
            if (!done || listener == null || delivered) return;
            delivered = true;
            final IMqttActionListener l = listener;
            final Throwable f = failure;
            main.post(() -> {
                if (f == null) l.onSuccess(this);
                else l.onFailure(this, f);
            });
        }

        @Override
        public synchronized IMqttActionListener getActionCallback() {
            return listener;
        }

        @Override
        public void waitForCompletion() throws MqttException {
            if (tok == null) throw thrown;
            tok.waitForCompletion();
        }

        @Override
        public void waitForCompletion(long timeout) throws MqttException {
            if (tok == null) throw thrown;
            tok.waitForCompletion(timeout);
        }

        @Override
        public boolean isComplete() {
            return tok == null || tok.isComplete();
        }

        @Override
        public MqttException getException() {
            return tok == null ? thrown : tok.getException();
        }

        @Override
        public IMqttAsyncClient getClient() {
            return client;
        }

        @Override
        public String[] getTopics() {
            return tok == null ? null : tok.getTopics();
        }

        @Override
        public void setUserContext(Object userContext) {
            this.userContext = userContext;
        }

        @Override
        public Object getUserContext() {
            return userContext;
        }

        @Override
        public int getMessageId() {
            return tok == null ? 0 : tok.getMessageId();
        }

        @Override
        public int[] getGrantedQos() {
            return tok == null ? null : tok.getGrantedQos();
        }

        @Override
        public boolean getSessionPresent() {
            return tok != null && tok.getSessionPresent();
        }

        @Override
        public MqttWireMessage getResponse() {
            return tok == null ? null : tok.getResponse();
        }

        @Override
        public MqttMessage getMessage() throws MqttException {
            return tok instanceof IMqttDeliveryToken ? ((IMqttDeliveryToken) tok).getMessage() : null;
        }
    }
}
