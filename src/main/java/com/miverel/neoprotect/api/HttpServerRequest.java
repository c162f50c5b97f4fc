/*
 * Describes one backoffice call as a path, a parameter string, an auth flag and a host and port,
 * and carries it between components as a Parcelable. The static factory methods each return a
 * Builder preset with an endpoint path, the auth flag and a parameter string that is either JSON
 * text or a query string; none of them sets address or port, so the caller does that before
 * build(). HttpServer then appends params to getUrl() for GET and DELETE, or parses them as a JSON
 * body for POST.
 */
package com.miverel.neoprotect.api;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.miverel.neoprotect.BuildConfig;
import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.NeoProtectParameters;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API access
 */
public class HttpServerRequest implements Parcelable {
    /**
     * Path only; getUrl places it after host and port, and the parameter string is never part of
     * it.
     */
    private final String uri;
    /**
     * Interpreted by the sending action rather than by this class: plain text appended to the URL
     * for GET and DELETE, or text that must parse as a JSON object for POST.
     */
    private final String params;
    /**
     * True sends the stored access token as a bearer header; false sends the time-based encrypted
     * identifier header instead.
     */
    private final boolean auth;
    private final String address;
    private final int port;

    // ---------------------------------------------------------------------------------------------
    // Getter
    // ---------------------------------------------------------------------------------------------
    public String getUri() {
        return uri;
    }

    public String getParams() {
        return params;
    }

    public boolean isAuth() {
        return auth;
    }

    /**
     * The port is always written out, even when it is the scheme default; if address or port were
     * never set, the string contains "null" or 0.
     */
    public String getUrl() {
        return "https://" + address + ":" + port + uri;
    }

    // ---------------------------------------------------------------------------------------------
    // Parcelable implementation
    // ---------------------------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly; the boolean is written as a
        // single byte, 1 or 0.
        out.writeString(uri);
        out.writeString(params);
        out.writeByte((byte) (auth ? 1 : 0));
        out.writeString(address);
        out.writeInt(port);
    }

    public static final Parcelable.Creator<HttpServerRequest> CREATOR
            = new Parcelable.Creator<HttpServerRequest>() {
        public HttpServerRequest createFromParcel(Parcel in) {
            return new HttpServerRequest(in);
        }

        public HttpServerRequest[] newArray(int size) {
            return new HttpServerRequest[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes, so a change to one needs the same change to
     * the other.
     */
    protected HttpServerRequest(Parcel in) {
        uri = in.readString();
        params = in.readString();
        auth = in.readByte() != 0;
        address = in.readString();
        port = in.readInt();
    }

    /**
     * Copies the builder's fields with no checks, so unset fields stay null, false or 0.
     */
    private HttpServerRequest(Builder builder) {
        uri = builder.uri;
        params = builder.params;
        auth = builder.auth;
        address = builder.address;
        port = builder.port;
    }

    // ---------------------------------------------------------------------------------------------
    // Builder
    // ---------------------------------------------------------------------------------------------
    public static class Builder {
        /**
         * Only uri is fixed by the Builder constructor; the other fields keep their defaults until
         * their setters are called.
         */
        private final String uri;
        private String params;
        private boolean auth;
        private String address;
        private int port;

        public Builder params(String params) {
            this.params = params;
            return this;
        }

        public Builder auth(boolean auth) {
            this.auth = auth;
            return this;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder(String uri) {
            this.uri = uri;
        }

        public HttpServerRequest build() {
            return new HttpServerRequest(this);
        }

    }

    /**
     * This method generates an HttpRequest that will retrieve methods to register on backoffice
     *
     * @return Builder
     */
    public static Builder getRegistrationMethodBuilder (String accessCode) {
        // The access code is the whole parameter string; sent through a URL-appending call, it
        // lands directly after the trailing slash of the path.
        return new Builder("/wso/v1/register/")
                .auth(false)
                .params(accessCode);
    }

    /**
     * This method generates an HttpRequest that registers using license method
     *
     * @return Builder
     */
    public static Builder getRegisterByLicenseBuilder (String email, String token) throws JSONException {
        final JSONObject params = new JSONObject();
        params.put("method", "license");
        params.put("user", email);
        params.put("code", token);
        params.put("app", App.ALIAS);
        return new Builder("/wso/v1/register")
                .auth(false)
                .params(params.toString());
    }

    /**
     * This method generates an HttpRequest that requests sms code again to registers user using sms method
     *
     * @return Builder
     */
    public static Builder getRequestSmsCodeBuilder (String phoneNumber) throws JSONException {
        final JSONObject params = new JSONObject();
        params.put("method", "sms");
        params.put("user", phoneNumber);
        // Same body as getRegisterBySmsCodeBuilder except that the code field is empty, which is
        // the only difference between the two requests.
        params.put("code", "");
        params.put("app", App.ALIAS);
        return new Builder("/wso/v1/register")
                .auth(false)
                .params(params.toString());
    }

    /**
     * This method generates an HttpRequest that registers using sms method
     *
     * @return Builder
     */
    public static Builder getRegisterBySmsCodeBuilder (String phoneNumber, String smsCode) throws JSONException {
        final JSONObject params = new JSONObject();
        params.put("method", "sms");
        params.put("user", phoneNumber);
        params.put("code", smsCode);
        params.put("app", App.ALIAS);
        return new Builder("/wso/v1/register")
                .auth(false)
                .params(params.toString());
    }

    /**
     * This method generates an HttpRequest that sends information to backoffice
     *
     * @return Builder
     */
    public static Builder getSendInfoBuilder () throws JSONException {
        final JSONObject params = new JSONObject();
        // Values are read from the build and the device at the moment the builder is created.
        params.put("version", BuildConfig.VERSION_NAME);
        params.put("model", Build.MODEL);
        params.put("release", Build.VERSION.RELEASE);
        return new Builder("/wso/v1/app/info")
                .auth(true)
                .params(params.toString());
    }

    /**
     * This method generates an HttpRequest that sends push token to backoffice
     *
     * @return Builder
     */
    public static Builder getSendPushTokenBuilder (Context context) throws JSONException {
        final JSONObject params = new JSONObject();
        // The push token is read from preferences now, so a token saved later needs a new builder.
        params.put("fcm_token", Preferences.getPushToken(context));
        return new Builder("/wso/v1/app/config")
                .auth(true)
                .params(params.toString());
    }

    /**
     * This method generates an HttpRequest that retrieves the app configuration
     *
     * @return Builder
     */
    public static Builder getConfigBuilder() {
        // Produces a query string such as "d=<update date>&m=<model>&v=<release>&a=algoFall2022";
        // the path below ends in "?", so appending it to the URL completes the query.
        final String params = "d=" + NeoProtectParameters.getInstance().getUpdateDate() +
                "&m=" + Build.MODEL +
                "&v=" + Build.VERSION.RELEASE +
                "&a=algoFall2022"
                ;
        return new Builder("/wso/v1/app/config?")
                .auth(true)
                .params(params);
    }

    /**
     * This method generates an HttpRequest that retrieves the terms of use
     *
     * @return Builder
     */
    public static Builder getCguBuilder() throws MalformedURLException {
        // Throws MalformedURLException if the configured terms URL is invalid.
        final URL cgu = new URL(NeoProtectParameters.getInstance().getUrlCgu());
        // Only the path of the terms URL is kept; host and port still come from the builder's
        // address and port, and any query part of that URL is dropped.
        return new Builder(cgu.getPath())
                .auth(false)
                .params("");
    }

    /**
     * This method generates an HttpRequest that sends event to backoffice
     *
     * @return Builder
     */
    public static Builder getSendEventBuilder(Context context, Event event) throws JSONException {
        // The event is serialised to JSON here, so later changes to the event are not sent.
        return new Builder("/wso/v1/event")
                .auth(true)
                .params(event.toJson(context).toString());
    }

    /**
     * This method generates an HttpRequest that gets current timer status
     *
     * @return Builder
     */
    public static Builder getTimerBuilder () {
        // Identical to getStopTimerBuilder; only the HTTP action chosen by the caller tells the
        // two apart.
        return new Builder("/wso/v1/timer")
                .auth(true)
                .params("");
    }

    /**
     * This method generates an HttpRequest that starts timer
     *
     * @return Builder
     */
    public static Builder getStartTimerBuilder (int duration) throws JSONException{
        final JSONObject params = new JSONObject();
        params.put("duration", duration);
        // delta comes from the shared parameters' pre-alarm duration, read when the builder is
        // created.
        params.put("delta", NeoProtectParameters.getInstance().getTimerPrealarmDuration());

        return new Builder("/wso/v1/timer")
                .auth(true)
                .params(params.toString());
    }

    /**
     * This method generates an HttpRequest that stops timer
     *
     * @return Builder
     */
    public static Builder getStopTimerBuilder () {
        // Same path and empty parameters as getTimerBuilder; the caller's choice of action decides
        // the effect.
        return new Builder("/wso/v1/timer")
                .auth(true)
                .params("");
    }
}
