package com.miverel.neoprotect.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miverel.neoprotect.pti.IndoorOutdoorDetector;
import com.miverel.neoprotect.view.WidgetTest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All values share one private file in the default credential-protected storage, so they cannot be
 * read before the first unlock. EncryptedPreferences uses the same name but different storage on
 * API 24 and up.
 */
public class Preferences {

	/**
	 * SharedPreferences file name.
	 */
	private static final String PREF_NAME = "Prefs";

	// KEYS
	public static final String KEY_CONFIG = "Config";
	public static final String KEY_CGU = "Cgu";
	private static final String KEY_ACCEPT_CGU = "AcceptCgu";
	private static final String KEY_LATITUDE = "Latitude";
	private static final String KEY_LONGITUDE = "Longitude";
	private static final String KEY_TIME = "Time";
	private static final String KEY_ACCESS_TOKEN = "AccessToken";
	private static final String KEY_REFRESH_TOKEN = "RefreshToken";
	private static final String KEY_TEMP_ACCESS_TOKEN = "TempAccessToken";
	private static final String KEY_TEMP_REFRESH_TOKEN = "TempRefreshToken";
	private static final String KEY_LICENSE = "License";
	private static final String KEY_PUSH_TOKEN = "PushToken";
	private static final String KEY_POSITION_BADGE_SOS = "PositionBadgeSos";
	private static final String KEY_SIZE_BADGE_SOS = "SizeBadgeSos";
	private static final String KEY_ALPHA_BADGE_SOS = "AlphaBadgeSos";
	public static final String KEY_MEDALLION_SOS = "MedallionSos";
	public static final String KEY_SMARTBAND_SOS = "SmartbandSos";
	private static final String KEY_NAME_SMARTBAND_SOS = "NameSmartbandSos";
	private static final String KEY_ALGOFALL2022_SCALE = "AlgoFall2022Scale";
	private static final String KEY_CALIBRATION_UNDERSTOOD = "CalibrationUnderstood";
	private static final String KEY_WIDGETS = "Widgets";
	private static final String KEY_INDOOR_OUTDOOR_STATE = "IndoorOutdoorState";
	private static final String KEY_SPLASHSCREEN_TIMEOUT = "SplashscreenTimeout";

	/**
	 * Gets an instance of SharedPreferences
	 *
	 * @param context Context of the current state of the application/object.
	 * @return SharedPreferences Represents the Android preferences storing app settings.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The framework keeps only a weak reference to the listener, so the caller must hold it or it
	 * may stop being called. removeListener needs the same instance.
	 */
	public static void addListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {

		SharedPreferences settings = getSharedPreferences(context);
		settings.registerOnSharedPreferenceChangeListener(listener);
	}

	public static void removeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {

		SharedPreferences settings = getSharedPreferences(context);
		settings.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Writes time-out Splashscreen View.
	 *
	 * @param context      Context of the current state of the application/object.
	 * @param timeoutSplashscreen Splashscreen view time-out.
	 */
	public static void setTimeoutSplashscreen(Context context, int timeoutSplashscreen) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_SPLASHSCREEN_TIMEOUT, timeoutSplashscreen);

		editor.apply();
	}

	/**
	 * Reads Splashscreen View Time-out.
	 * @param context Context of the current state of the application/object.
	 */
	public static long getTimeoutSplashscreen(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// Stored as int and widened to long. Returns 2000 when never set.
		return settings.getInt(KEY_SPLASHSCREEN_TIMEOUT, 2000);
	}

	/**
	 * Writes access token.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param value Access token.
	 */
	public static void setAccessToken(Context context, String value) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Every setter uses apply, which updates memory at once and writes the file in the
		// background. Passing null removes the key, so the getter then returns its default.
		editor.putString(KEY_ACCESS_TOKEN, value);

		editor.apply();
	}

	/**
	 * Reads access token.
	 * @param context Context of the current state of the application/object.
	 */
	public static String getAccessToken(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// String getters return an empty string, not null, when the key is absent, so callers test
		// for emptiness.
		return settings.getString(KEY_ACCESS_TOKEN, "");
	}

	/**
	 * Writes refresh token.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param value Refresh token.
	 */
	public static void setRefreshToken(Context context, String value) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_REFRESH_TOKEN, value);

		editor.apply();
	}

	/**
	 * Reads refresh token.
	 * @param context Context of the current state of the application/object.
	 */
	public static String getRefreshToken(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(KEY_REFRESH_TOKEN, "");
	}

	/**
	 * Writes temporarily access token.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param value Temporarily access token.
	 */
	public static void setTempAccessToken(Context context, String value) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_TEMP_ACCESS_TOKEN, value);

		editor.apply();
	}

	/**
	 * Reads temporarily access token.
	 * @param context Context of the current state of the application/object.
	 */
	public static String getTempAccessToken(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(KEY_TEMP_ACCESS_TOKEN, "");
	}

	/**
	 * Writes temporarily refresh token.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param value Temporarily refresh token.
	 */
	public static void setTempRefreshToken(Context context, String value) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_TEMP_REFRESH_TOKEN, value);

		editor.apply();
	}

	/**
	 * Reads temporarily refresh token.
	 * @param context Context of the current state of the application/object.
	 */
	public static String getTempRefreshToken(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(KEY_TEMP_REFRESH_TOKEN, "");
	}

	/**
	 * Writes license.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param value License.
	 */
	public static void setLicense(Context context, String value) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_LICENSE, value);

		editor.apply();
	}

	/**
	 * Reads license.
	 * @param context Context of the current state of the application/object.
	 */
	public static String getLicense(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(KEY_LICENSE, "");
	}

	/**
	 * Writes push token.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param value Push token.
	 */
	public static void setPushToken(Context context, String value) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_PUSH_TOKEN, value);

		editor.apply();
	}

	/**
	 * Reads push token.
	 * @param context Context of the current state of the application/object.
	 */
	public static String getPushToken(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(KEY_PUSH_TOKEN, "");
	}

	/**
	 * Writes position badge SOS.
	 *
	 * @param context           Context of the current state of the application/object.
	 * @param positionBadgeSos Position badge SOS.
	 */
	public static void setPositionBadgeSos(Context context, int positionBadgeSos) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_POSITION_BADGE_SOS, positionBadgeSos);

		editor.apply();
	}

	/**
	 * Reads position badge SOS, default value is 11.
	 * @param context Context of the current state of the application/object.
	 */
	public static int getPositionBadgeSos(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// Returns 11 when no position has been stored.
		return settings.getInt(KEY_POSITION_BADGE_SOS, 11);
	}

	/**
	 * Writes size badge SOS.
	 *
	 * @param context     Context of the current state of the application/object.
	 * @param sizeBadgeSos Size badge SOS view, default size is 2.
	 */
	public static void setSizeBadgeSos(Context context, int sizeBadgeSos) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_SIZE_BADGE_SOS, sizeBadgeSos);

		editor.apply();
	}

	/**
	 * Reads badge SOS size.
	 * Default size is 2.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static int getSizeBadgeSos(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// Returns 2 when no size has been stored.
		return settings.getInt(KEY_SIZE_BADGE_SOS, 2);
	}

	/**
	 * Writes alpha badge SOS view.
	 *
	 * @param context      Context of the current state of the application/object.
	 * @param alphaBadgeSos Alpha badge SOS, controls the transparency level, default value is 5.
	 */
	public static void setAlphaBadgeSos(Context context, int alphaBadgeSos) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_ALPHA_BADGE_SOS, alphaBadgeSos);

		editor.apply();
	}

	/**
	 * Alpha Badge SOS view, controls the transparency level.
	 * Default value is 5.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static int getAlphaBadgeSos(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// Returns 5 when no alpha has been stored.
		return settings.getInt(KEY_ALPHA_BADGE_SOS, 5);
	}

	/**
	 * Writes medallion SOS address.
	 *
	 * @param context         Context of the current state of the application/object.
	 * @param medallionAddress Medallion address.
	 */
	public static void setMedallionSos(Context context, String medallionAddress) {

        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_MEDALLION_SOS, medallionAddress);

        editor.apply();
    }

    /**
     * Reads medallion SOS.
     * @param context Context of the current state of the application/object.
     */
    public static String getMedallionSos(Context context) {

        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(KEY_MEDALLION_SOS, "");
    }

	/**
	 * Writes smartband SOS address.
	 *
	 * @param context          Context of the current state of the application/object.
	 * @param smartbandAddress Smartband address.
	 */
	public static void setSmartbandSos(Context context, String smartbandAddress) {

        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_SMARTBAND_SOS, smartbandAddress);

        editor.apply();
    }

    /**
     * Reads smartband SOS.
     * @param context Context of the current state of the application/object.
     */
    public static String getSmartbandSos(Context context) {

        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(KEY_SMARTBAND_SOS, "");
    }

	/**
	 * Writes smartband SOS name.
	 *
	 * @param context      Context of the current state of the application/object.
	 * @param smartbandName Smartband name.
	 */
	public static void setNameSmartbandSos(Context context, String smartbandName) {

        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_NAME_SMARTBAND_SOS, smartbandName);

        editor.apply();
    }

    /**
     * Reads smartband SOS name.
     * @param context Context of the current state of the application/object.
     */
    public static String getNameSmartbandSos(Context context) {

        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(KEY_NAME_SMARTBAND_SOS, "");
    }

	/**
	 * Writes AlgoFall 2022 scale.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param scale   Scale.
	 */
	public static void setAlgoFall2022Scale(Context context, String scale) {

        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_ALGOFALL2022_SCALE, scale);

        editor.apply();
    }

    /**
     * Reads AlgoFall 2022 scale.
     *
     * @param context Context of the current state of the application/object.
     */
    public static String getAlgoFall2022Scale(Context context) {

        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(KEY_ALGOFALL2022_SCALE, "");
    }

	/**
	 * Writes calibration understood.
	 *
	 * @param context    Context of the current state of the application/object.
	 * @param understood true if calibration message was understood by the user.
	 */
	public static void setCalibrationUnderstood(Context context, boolean understood) {

        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_CALIBRATION_UNDERSTOOD, understood);

        editor.apply();
    }

    /**
     * Reads calibration understood.
     * @param context Context of the current state of the application/object.
     */
    public static boolean getCalibrationUnderstood(Context context) {

        SharedPreferences settings = getSharedPreferences(context);
        return settings.getBoolean(KEY_CALIBRATION_UNDERSTOOD, false);
    }

	/**
	 * Stored as a JSON array string, e.g. ["a.B","c.D"]. A null list is stored as the text null,
	 * which getWidgets then turns back into null.
	 */
	public static void setWidgets(Context context, List<String> widgetList) {

		Gson gson = new Gson();
		String jsonString = gson.toJson(widgetList);

        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_WIDGETS, jsonString);
        editor.apply();
    }

	public static List<String> getWidgets(Context context) {

		Gson gson = new Gson();
		SharedPreferences settings = getSharedPreferences(context);
		// The default list holds only the WidgetTest class name. It is built on every call, even
		// when a list is stored.
		String jsonString = settings.getString(KEY_WIDGETS, getDefaultWidgets());
		Type resultType = new TypeToken<ArrayList<String>>(){}.getType();

		// Each call returns a new ArrayList, so changing it has no effect until it is passed to
		// setWidgets.
		return gson.fromJson(jsonString, resultType);
	}

	private static String getDefaultWidgets() {

		Gson gson = new Gson();

		List<String> list = new ArrayList<>();
		list.add(WidgetTest.class.getName());

		return gson.toJson(list);
	}

	/**
	 * Writes indoor/outdoor state.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param state   Indoor/outdoor state {@link com.miverel.neoprotect.pti.IndoorOutdoorDetector.State}.
	 */
	public static void setIndoorOutdoorState(Context context, IndoorOutdoorDetector.State state) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Stored by ordinal, so reordering or inserting State constants changes what stored values
		// mean.
		editor.putInt(KEY_INDOOR_OUTDOOR_STATE, state.ordinal());

		editor.apply();
	}

	/**
	 * Reads indoor/outdoor state.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static IndoorOutdoorDetector.State getIndoorOutdoorState(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// An absent key gives ordinal 0, the first constant. A stored number outside the range of
		// values() throws ArrayIndexOutOfBoundsException.
		int value = settings.getInt(KEY_INDOOR_OUTDOOR_STATE, 0);
		return IndoorOutdoorDetector.State.values()[value];
	}

	/**
	 * Writes application configuration.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param Config  Application configuration in JSON format.
	 */
    public static void setConfig(Context context, String Config) {

        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_CONFIG, Config);

        editor.apply();
    }

	/**
	 * Reads application configuration.
	 *
	 * @param context Context of the current state of the application/object.
	 */
    public static String getConfig(Context context) {

        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(KEY_CONFIG, "");
    }

	/**
	 * Walks a path through the stored JSON: every element but the last names a nested object, and
	 * the last names the value. For config {"a":{"b":"x"}} and key {"a","b"} the result is "x". A
	 * null or empty key array, an empty or malformed config, or a missing step all give
	 * defaultValue.
	 */
	public static String getConfigString(Context context, String[] key, String defaultValue) {

		String result = defaultValue;
		if(key != null) {
			try {
				// The whole config string is parsed again on every call.
				JSONObject jObject = new JSONObject(getConfig(context));
				for (int i = 0; i < key.length; i++) {
					// True only for the last path element, which is read as the value instead of
					// being descended into.
					if (i >= key.length - 1) {
						result = jObject.getString(key[i]);
						break;
					} else {
						jObject = jObject.getJSONObject(key[i]);
					}
				}
			} catch (JSONException | NullPointerException e) {
				// The error is printed and swallowed; the caller only sees defaultValue.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads the value through getString and parses it, so both 5 and "5" in the JSON give 5.
	 */
	public static int getConfigInt(Context context, String[] key, int defaultValue) {

		int result = defaultValue;
		if(key != null) {
			try {
				JSONObject jObject = new JSONObject(getConfig(context));
				for (int i = 0; i < key.length; i++) {
					if (i >= key.length - 1) {
						result = Integer.parseInt(jObject.getString(key[i]));
						break;
					} else {
						jObject = jObject.getJSONObject(key[i]);
					}
				}
			} catch (JSONException | NullPointerException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The last path element must name an array, and index picks its element. For {"a":[3,7]}, key
	 * {"a"} and index 1 give 7. An index outside the array gives defaultValue.
	 */
	public static int getConfigInt(Context context, String[] key, int index, int defaultValue) {

		int result = defaultValue;
		if(key != null) {
			try {
				JSONObject jObject = new JSONObject(getConfig(context));
				for (int i = 0; i < key.length; i++) {
					if (i >= key.length - 1) {
						JSONArray jsonArray = jObject.getJSONArray(key[i]);
						result = jsonArray.getInt(index);
						break;
					} else {
						jObject = jObject.getJSONObject(key[i]);
					}
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static boolean getConfigBoolean(Context context, String[] key, boolean defaultValue) {

		boolean result = defaultValue;
		if(key != null) {
			try {
				JSONObject jObject = new JSONObject(getConfig(context));
				for (int i = 0; i < key.length; i++) {
					if (i >= key.length - 1) {
						// Android org.json accepts true and false or the strings "true" and
						// "false" here; other values give defaultValue.
						result = jObject.getBoolean(key[i]);
						break;
					} else {
						jObject = jObject.getJSONObject(key[i]);
					}
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The returned array belongs to a freshly parsed copy of the config, so changing it does not
	 * alter the stored preference.
	 */
	public static JSONArray getConfigJSONArray(Context context, String[] key, JSONArray defaultValue) {

		JSONArray result = defaultValue;
		if(key != null) {
			try {
				JSONObject jObject = new JSONObject(getConfig(context));
				for (int i = 0; i < key.length; i++) {
					if (i >= key.length - 1) {
						result = jObject.getJSONArray(key[i]);
						break;
					} else {
						jObject = jObject.getJSONObject(key[i]);
					}
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * As with getConfigJSONArray, the result is part of a freshly parsed copy, and changes to it
	 * are not saved.
	 */
	public static JSONObject getConfigJSONObject(Context context, String[] key, JSONObject defaultValue) {

		JSONObject result = defaultValue;
		if(key != null) {
			try {
				JSONObject jObject = new JSONObject(getConfig(context));
				for (int i = 0; i < key.length; i++) {
					if (i >= key.length - 1) {
						result = jObject.getJSONObject(key[i]);
						break;
					} else {
						jObject = jObject.getJSONObject(key[i]);
					}
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Parses the value's string form, so 0.5 and "0.5" both give 0.5f.
	 */
	public static float getConfigFloat(Context context, String[] key, float defaultValue) {

		float result = defaultValue;
		if(key != null) {
			try {
				JSONObject jObject = new JSONObject(getConfig(context));
				for (int i = 0; i < key.length; i++) {
					if (i >= key.length - 1) {
						result = Float.parseFloat(jObject.getString(key[i]));
						break;
					} else {
						jObject = jObject.getJSONObject(key[i]);
					}
				}
			} catch (JSONException | NullPointerException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Writes latitude.
	 *
	 * @param context   Context of the current state of the application/object.
	 * @param Latitude Latitude.
	 */
	public static void setLatitude(Context context, float Latitude) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// A float keeps about 7 significant digits. Near 48 degrees its step is 2^-18, about
		// 0.0000038 degrees or roughly 0.4 m of latitude.
		editor.putFloat(KEY_LATITUDE, Latitude);

		editor.apply();
	}

	/**
	 * Reads latitude.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static float getLatitude(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// Latitude and longitude default to 0, so a missing position reads as 0,0 and cannot be
		// told apart from a stored one at that point.
		return settings.getFloat(KEY_LATITUDE, 0f);
	}

	/**
	 * Writes longitude.
	 *
	 * @param context    Context of the current state of the application/object.
	 * @param Longitude Longitude.
	 */
	public static void setLongitude(Context context, float Longitude) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Longitude reaches 180, where the float step is 2^-16, about 0.000015 degrees or 1.7 m at
		// the equator.
		editor.putFloat(KEY_LONGITUDE, Longitude);

		editor.apply();
	}

	/**
	 * Reads longitude.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static float getLongitude(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		return settings.getFloat(KEY_LONGITUDE, 0f);
	}

	/**
	 * Writes time.
	 *
	 * @param context Context of the current state of the application/object.
	 * @param Time    Time.
	 */
	public static void setTime(Context context, long Time) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(KEY_TIME, Time);

		editor.apply();
	}

	/**
	 * Reads time.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static long getTime(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// Returns 0 when no time has been stored.
		return settings.getLong(KEY_TIME, 0);
	}

	/**
	 * Writes CGU (General Terms of Use).
	 *
	 * @param context Context of the current state of the application/object.
	 * @param CGU     CGU.
	 */
	public static void setCgu(Context context, String CGU) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_CGU, CGU);

		editor.apply();
	}

	/**
	 * Reads CGU (General Terms of Use).
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static String getCgu(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		return settings.getString(KEY_CGU, "");
	}

	/**
	 * Writes agreement to CGU (General Terms of Use).
	 *
	 * @param context     Context of the current state of the application/object.
	 * @param acceptedCgu true if CGU accepted.
	 */
	public static void setAcceptCgu(Context context, boolean acceptedCgu) {

		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_ACCEPT_CGU, acceptedCgu);

		editor.apply();
	}

	/**
	 * Reads if the CGU (General Terms of Use) are accepted.
	 *
	 * @param context Context of the current state of the application/object.
	 */
	public static boolean isAcceptCgu(Context context) {

		SharedPreferences settings = getSharedPreferences(context);
		// False until setAcceptCgu(true) has been called, so a fresh install starts with the terms
		// not accepted.
		return settings.getBoolean(KEY_ACCEPT_CGU, false);
	}

}
