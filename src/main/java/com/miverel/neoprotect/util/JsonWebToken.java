/*
 * Returns the "license" claim of a JWT by Base64-decoding its payload, the part between the first
 * and second dot, and parsing it as UTF-8 JSON.
 */
package com.miverel.neoprotect.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWebToken {

    public static String getLicense(String jwtToken) throws UnsupportedEncodingException, JSONException {
        String payload = jwtToken.substring(jwtToken.indexOf(".") + 1);
        // Without a second dot, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String b64payload = payload.substring(0, payload.indexOf("."));
        byte[] decoded = Base64.decode(b64payload, Base64.DEFAULT);

        JSONObject object = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
        return object.getString("license");
    }
}
