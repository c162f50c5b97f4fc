/*
 * Models one reportable event carrying a snapshot of the shared current location, and sends it to
 * the configured HTTPS event servers. Sending first stores an unsent event in a local database so
 * it gets an id, then posts it to each server in a list in turn until one accepts it, and deletes
 * the stored row on success. When the list runs out, or a server answers 401 or 429, the caller is
 * told of the error and, after a configured delay, the event is re-read by id and the whole server
 * list is tried again, which goes on until a send succeeds or the row is gone. Alarm events add
 * the backup servers after the primary ones, and a backup server also receives the stored
 * configuration inside the metadata.
 */
package com.miverel.neoprotect.model;

import android.content.Context;
import android.os.CountDownTimer;

import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.database.DatabaseResultReceiver;
import com.miverel.neoprotect.database.EventDatabaseHandler;
import com.miverel.neoprotect.location.CurrentLocation;
import com.miverel.neoprotect.network.ResponseCallback;
import com.miverel.neoprotect.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable, Cloneable {

    private final static String TAG = Event.class.getSimpleName();

    /**
     * An id of -1 marks an event with no database row yet; send uses it to decide whether to store
     * first.
     */
    private int id;
    private final EventType type;
    private final long createdAt;
    private float longitude;
    private float latitude;
    private float altitude;
    private float speed;
    private float bearing;
    private long locatedAt;
    private String tagId;
    private String metadata;
    /**
     * Starts false and is set in the constructors; alarm events are the ones that fall back to
     * backup servers.
     */
    private boolean alarm = false;

    public Event(EventType type) {
        id = -1;
        this.type = type;
        createdAt = new Date().getTime();
        tagId = "";
        metadata = "";
        setLocation();
        // Only SOS, FALL and IMMOBILITY become alarms by default; setAlarm can change this
        // afterwards.
        if (type == EventType.SOS || type == EventType.FALL || type == EventType.IMMOBILITY) {
            alarm = true;
        }
    }

    /**
     * Rebuilds an event from known values without reading the current location; the id still
     * starts at -1 and must be set separately for an already stored event.
     */
    public Event(EventType type, long createdAt, float longitude, float latitude, float altitude, float speed, float bearing, long locatedAt, String tagId, String metadata, boolean alarm) {
        id = -1;
        this.type = type;
        this.createdAt = createdAt;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.locatedAt = locatedAt;
        this.tagId = tagId;
        this.metadata = metadata;
        this.alarm = alarm;
    }

    public EventType getType() {
        return type;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    public long getLocatedAt() {
        return locatedAt;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public JSONObject toJson(Context context) throws JSONException {
        JSONObject obj = new JSONObject();
        // Both timestamps are written as UTC digits with no separators, so a createdAt of 0
        // becomes 19700101000000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        obj.put("sSerial", Preferences.getLicense(context));
        obj.put("nType", type.getValue());
        obj.put("moLatitude", latitude);
        obj.put("moLongitude", longitude);
        obj.put("nAltitude", altitude);
        obj.put("nVitesse", speed);
        obj.put("nCap", bearing);
        // Written as 0 for every event, whatever location was captured.
        obj.put("bGPSValid", 0);
        obj.put("sTagID", tagId);
        obj.put("dhDateHeureGPS", sdf.format(locatedAt));
        obj.put("dhDateHeureEve", sdf.format(createdAt));
        obj.put("sFromApp", App.ALIAS);
        // Metadata that parses as a JSON object is embedded as an object; anything else, including
        // an empty string, is sent as a plain string.
        try {
            obj.put("sMetaData", new JSONObject(metadata));
        } catch (Throwable e) {
            obj.put("sMetaData", metadata);
        }
        return obj;
    }

    /**
     * Object.clone gives a shallow copy, which shares the String and enum references; these are
     * immutable, so the copy's setters do not affect the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private void setLocation() {
        // Each value is read from the singleton separately and narrowed to float, so coordinates
        // lose double precision here.
        longitude = (float) CurrentLocation.getInstance().getLongitude();
        latitude = (float) CurrentLocation.getInstance().getLatitude();
        altitude = (float) CurrentLocation.getInstance().getAltitude();
        speed = CurrentLocation.getInstance().getSpeed();
        bearing = CurrentLocation.getInstance().getBearing();
        locatedAt = CurrentLocation.getInstance().getTime();
    }

    public void send(Context context, ResponseCallback responseCallback) {
        // An unstored event is stored first and sent from the database callback; a stored one is
        // sent straight away.
        if (id == -1) {
            // put the event in database
            createEventInDatabase(context, responseCallback);
        } else {
            // get primary event servers
            List<HttpServerInfo> servers = NeoProtectParameters.getInstance().getPrimaryEventServers("https");
            // Primary servers are always tried before backups, because sendEvent only ever uses
            // the head of the list.
            if (isAlarm()) {
                servers.addAll(NeoProtectParameters.getInstance().getBackupEventServers("https"));
            }
            sendEvent(context, servers, responseCallback);
        }
    }

    private void createEventInDatabase(Context context, ResponseCallback responseCallback) {
        // Either callback leads to a send, so storage affects only whether a later retry is
        // possible, never whether the first attempt happens.
        EventDatabaseHandler.create(context, this, new DatabaseResultReceiver.ResultReceiverCallBack<Long>() {
            @Override
            public void onSuccess(Long data) {
                Log.d(TAG, "event " + getType() + " with id=" + data + " saved in database events table");

                // update the id of the event
                setId(data.intValue());

                // get primary event servers
                List<HttpServerInfo> servers = NeoProtectParameters.getInstance().getPrimaryEventServers("https");
                if (isAlarm()) {
                    servers.addAll(NeoProtectParameters.getInstance().getBackupEventServers("https"));
                }

                // The id is set before sending, so a later successful send can delete this row and
                // a retry can re-read it.
                sendEvent(context, servers, responseCallback);
            }

            // If the insert fails the event is sent all the same, without a stored row to retry
            // from.
            @Override
            public void onError(Exception exception) {
                Log.e(TAG, "event " + getType() + " could not be saved in database events table !");
                List<HttpServerInfo> servers = NeoProtectParameters.getInstance().getPrimaryEventServers("https");
                if (isAlarm()) {
                    servers.addAll(NeoProtectParameters.getInstance().getBackupEventServers("https"));
                }
                sendEvent(context, servers, responseCallback);
            }
        });
    }

    private void sendEvent(Context context, List<HttpServerInfo> servers, ResponseCallback responseCallback) {

        // An empty or null list is the end of one round over the servers.
        if ((servers != null) && (!servers.isEmpty())) {
            try {
                // add backup config if server is a backup one.
                if (servers.get(0).getNodeType().equals("backup")) {
                    // Replaces the config key on each attempt against a backup; the change stays
                    // in this event's metadata for later attempts too.
                    try {
                        JSONObject config = new JSONObject(getMetadata());
                        config.put("config", Preferences.getConfig(context));
                        setMetadata(config.toString());
                    } catch (JSONException jsonException) {
                        // Metadata that is not a JSON object is discarded and replaced by an
                        // object holding only the quoted config string.
                        setMetadata("{\"config\": " + JSONObject.quote(Preferences.getConfig(context)) + "}");
                    }
                }
                // A JSONException from building the request is handled like a failed server in the
                // catch below.
                HttpServerRequest.Builder builder = HttpServerRequest.getSendEventBuilder(context, this);
                builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
                HttpServer.post(context,
                        builder.build(),
                        new HttpServerResponse() {
                            @Override
                            public void onFailure() {
                                Log.d(TAG, "Sending of event failure !");
                                // next serveur
                                servers.remove(0);
                                // Each failure drops the head, so a list of three servers makes at
                                // most three attempts before the empty-list branch runs.
                                sendEvent(context, servers, responseCallback);
                            }

                            @Override
                            public void onSuccess(int responseCode, String responseData) {
                                Log.d(TAG, "Sending of event success");
                                // The caller is told of success before the row is deleted, and the
                                // deletion does not affect that outcome.
                                if (responseCallback != null) {
                                    responseCallback.onResponseSuccessful("");
                                }
                                // remove the event from the database
                                EventDatabaseHandler.delete(context, getId(), new DatabaseResultReceiver.ResultReceiverCallBack<Integer>() {
                                    @Override
                                    public void onSuccess(Integer data) {
                                        Log.d(TAG, "event " + getType() + " with id=" + data + " deleted from database events table");
                                    }

                                    @Override
                                    public void onError(Exception exception) {
                                        // For an event whose insert failed, the id is -1, so this
                                        // error path is the expected result of the delete.
                                        Log.d(TAG, "event " + getType() + " with id=" + id + " no more exists in database events table !");
                                    }
                                });
                            }

                            @Override
                            public void onError(int responseCode, String responseMessage) {
                                Log.d(TAG, "Sending of event error ! (code=" + responseCode + " error=" + responseMessage + ")");
                                // Only 5xx answers move on to the next server; 401 and 429 skip
                                // all remaining servers; for any other code, such as 404, neither
                                // branch runs, so no further callback or retry follows.
                                if (responseCode >= 500 && responseCode < 600) {
                                    // next serveur
                                    servers.remove(0);
                                    sendEvent(context, servers, responseCallback);
                                } else if (responseCode == 429 || responseCode == 401) {
                                    // Clearing the list sends the next call straight to the error
                                    // callback and the delayed retry.
                                    servers.clear();
                                    sendEvent(context, servers, responseCallback);
                                }
                            }
                        });
            } catch (JSONException e) {
                // Treated like a failed server: the head is dropped and the next one is tried.
                e.printStackTrace();
                // next serveur
                servers.remove(0);
                sendEvent(context, servers, responseCallback);
            }
        } else {
            // Reported at the end of every failed round, so one send can produce several error
            // callbacks as retries also fail.
            if (responseCallback != null) {
                responseCallback.onResponseError("");
            }

            // waiting a certain time before a new send attempt.
            CountDownTimer timer = new CountDownTimer(NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000L, NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000L) {
                // Duration and tick interval are equal, so the only tick comes at start and does
                // nothing; with a fail interval of 60 s the retry runs 60000 ms later.
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // The row is re-read so that a deleted row ends the retries; the read result
                    // decides the alarm fallback, but this event object is what gets sent.
                    EventDatabaseHandler.read(context, getId(), new DatabaseResultReceiver.ResultReceiverCallBack<Event>() {
                        @Override
                        public void onSuccess(Event data) {
                            // get primary event servers
                            List<HttpServerInfo> servers = NeoProtectParameters.getInstance().getPrimaryEventServers("https");
                            // Builds a fresh list, because the previous round emptied the old one.
                            if (data.isAlarm()) {
                                servers.addAll(NeoProtectParameters.getInstance().getBackupEventServers("https"));
                            }
                            sendEvent(context, servers, responseCallback);
                        }

                        @Override
                        public void onError(Exception exception) {
                            Log.d(TAG, "event " + getType() + " with id=" + id + " no more exists in database events table !");
                        }
                    });
                }
            }.start();
        }
    }


}
