package com.miverel.neoprotect.network;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.util.Log;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttServer {

    private static final String TAG = MqttServer.class.getSimpleName();

    /**
     * QoS 1 on the subscription means at-least-once delivery, so a message may arrive more than
     * once.
     */
    private static final int QOS = 1;

    private final Context context;

    private String address = "";
    private int port = 0;
    private String username = "";
    private String password = "";
    private int pingInterval = 0;
    /**
     * Created on each connect failure to post the retry; subscribe and disconnect clear its queue
     * to stop retries.
     */
    private Handler handler;
    /**
     * Repeating ping publisher, started after a successful subscribe.
     */
    private CountDownTimer timerPing;

    private MqttAndroidClient client;

    /**
     * Constructor of the class
     * @param context Android context
     */
    public MqttServer(Context context, String address, int port, String username, String password, int pingInterval) {
        this.context = context;

        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
        this.pingInterval = pingInterval;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void connect(MqttCallbackExtended callback) {

        Log.d(TAG, "connecting to ssl://" + address + ":" + port + " ...");

        // The client identifier is the number of the license concatenated with "PROTECTAND".
        String clientId = Preferences.getLicense(context) + App.ALIAS;

        // Each call replaces the client field, so isConnected, sendMsg, setCallback and disconnect
        // act on the newest client.
        client = new MqttAndroidClient(context, "ssl://" + address + ":" + port, clientId, Ack.AUTO_ACK);
        client.setCallback(callback);

        MqttConnectOptions options = new MqttConnectOptions();
        // A keep-alive of 0 turns off Paho's own keep-alive pings, leaving the optional timerPing
        // as the only periodic traffic.
        options.setKeepAliveInterval(0);
        options.setAutomaticReconnect(true);
        // TextUtils.isEmpty is true for null or "", so in either case no user name or password is
        // sent.
        if(!TextUtils.isEmpty(username))
            options.setUserName(username);
        if(!TextUtils.isEmpty(password))
            options.setPassword(password.toCharArray());

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make the context use the platform defaults.
            sc.init(null, null, new SecureRandom());
            options.setSocketFactory(sc.getSocketFactory());

            client.connect(options).setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(TAG, "connected");
                        // For example, user name u1 and license 123 give the topic
                        // S2D/u1/123/PROTECTAND.
                        subscribe("S2D/" + username + "/" +
                                Preferences.getLicense(context) + "/PROTECTAND");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.d(TAG, "connect failed");
                        // retry connection after 30s
                        handler = new Handler();
                        // The retry reuses the same options and passes this same listener, so each
                        // failure schedules another attempt 30 s later until one succeeds or the
                        // handler's queue is cleared.
                        handler.postDelayed(() -> client.connect(options).setActionCallback(this), 30*1000L);
                        if(timerPing != null) timerPing.cancel();
                    }
                });

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        client.disconnect().setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.d(TAG, "disconnected");
                // Clearing the queue drops any connect retry still waiting, so the client is not
                // reconnected.
                if(handler != null)
                    handler.removeCallbacksAndMessages(null);
                if(timerPing != null) {
                    timerPing.cancel();
                    timerPing = null;
                }
            }
            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.d(TAG, "disconnection failed");
                // A client that is not connected fails to disconnect: its queued reconnect is
                // cancelled all the same.
                if(handler != null)
                    handler.removeCallbacksAndMessages(null);
            }
        });
    }

    public void subscribe(final String topic) {

        if(client == null) return;
        try {
            client.subscribe(topic, QOS).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "subscribed to " + topic);
                    // A successful subscription also cancels any pending connect retry.
                    if(handler != null)
                        handler.removeCallbacksAndMessages(null);
                    if(pingInterval > 0) {
                        // initialize periodic ping of the MQTT server, in place of any earlier one
                        if(timerPing != null) timerPing.cancel();
                        // Long.MAX_VALUE as the duration keeps the timer ticking for as long as
                        // the process runs; a pingInterval of 60 gives one ping every 60000 ms.
                        timerPing = new CountDownTimer(Long.MAX_VALUE, 1000L * pingInterval) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                Log.d(TAG, "ping MQTT server " + address + ":" + port);
                                // For example, u1 and license 123 publish an empty payload to
                                // D2S/u1/123/PROTECTAND/ACK.
                                sendMsg("", "D2S/" + username + "/" +
                                        Preferences.getLicense(context) + "/PROTECTAND/ACK");
                            }
                            @Override
                            public void onFinish() {}
                        }.start();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "subscribed failed");
                    if(timerPing != null) {
                        timerPing.cancel();
                        timerPing = null;
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMsg(String msg, final String topic) {
        MqttMessage message = new MqttMessage();
        // Encoded with the platform default charset; an empty msg gives an empty payload.
        message.setPayload(msg.getBytes());
        client.publish(topic, message);
    }

    public void setCallback(MqttCallbackExtended callback) {
        // Does nothing before connect has created a client; connect itself installs the callback
        // it is given.
        if (client != null) client.setCallback(callback);
    }
}
