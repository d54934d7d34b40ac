/*
 * Keeps app-wide settings in one private SharedPreferences file, through static helpers only,
 * since the constructor is private. Typed savers write a value under a string key and commit at
 * once, and getters read it back with a default. Structured values (the session, the contact list,
 * the ads object) are stored as JSON strings made by Gson or JSONObject and rebuilt on read,
 * coming back null when nothing is stored. The preferences object and a single editor are created
 * lazily and shared by every call.
 */
package com.alvimex.alvimex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvimex.alvimex.App;
import com.alvimex.alvimex.auth.TVAuth;
import com.alvimex.alvimex.auth.TVSession;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSetting {
	private static SharedPreferences mSharedPreferences;
	private static SharedPreferences.Editor mPrefsEditor;

	/**
	 * Opens the preferences file with the application context on first use and caches it, so later
	 * calls return the same instance.
	 */
	public static SharedPreferences getmSharedPreferences() {
		if (mSharedPreferences == null) {
			mSharedPreferences = App.getAppContext().getSharedPreferences(
					Constants.APP_PREFERENCE_FILE, Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	/**
	 * One editor is created once and reused by every save; each save puts its value and then
	 * commits, so nothing waits in the editor between calls.
	 */
	public static SharedPreferences.Editor getmPrefsEditor() {
		if (mPrefsEditor == null)
			mPrefsEditor = getmSharedPreferences().edit();
		return mPrefsEditor;
	}

	private UserSetting() {

	}

	private final static String USER_SETTING_USER_SESSION = "user_setting_user_session";

	/**
	 * The whole session object is serialized to a JSON string, and getTVSession rebuilds it with
	 * Gson from that string.
	 */
	public static void saveUserSession(TVSession session) {
		saveUserSetting(USER_SETTING_USER_SESSION,
				new Gson().toJson(session));
	}

	/**
	 * Returns null when no session has been saved; otherwise the stored JSON is turned back into a
	 * session.
	 */
	public static TVSession getTVSession() {
		TVSession session = null;
		String json = getUserSetting(USER_SETTING_USER_SESSION, null);
		if (json != null) {
			session = new Gson().fromJson(json, TVSession.class);
		}
		return session;
	}

	private static final String USER_SETTING_LAST_SHOWN_MESSAGE_ID = "user_setting_last_shown_message_id";

	public static void saveLastShownMessageId(Long messageId) {
		UserSetting.saveUserSetting(USER_SETTING_LAST_SHOWN_MESSAGE_ID,
				messageId);
	}

	/**
	 * Defaults to 0 when no message id has been stored.
	 */
	public static Long lastShownMessageId() {
		return UserSetting.getUserSettingLong(
				USER_SETTING_LAST_SHOWN_MESSAGE_ID, 0l);
	}

	public static final String USER_SETTING_DEVELOPED_BY = "user_settings_developed_by";

	public static void saveDevelopedBy(ArrayList<ContactVO> response) {
		saveUserSetting(USER_SETTING_DEVELOPED_BY,
				new Gson().toJson(response));
	}

	/**
	 * The TypeToken gives Gson the generic list type, so elements come back as contact objects
	 * rather than plain maps; the result is null when nothing is stored.
	 */
	public static ArrayList<ContactVO> getDevelopedBy() {
		ArrayList<ContactVO> developedBy = null;
		String json = getUserSetting(USER_SETTING_DEVELOPED_BY, null);
		if (json != null) {
			developedBy = new Gson().fromJson(json,
					new TypeToken<ArrayList<ContactVO>>() {
					}.getType());
		}
		return developedBy;
	}

	public static final String USER_SETTING_INSPIRED_BY = "user_settings_inspired_by";
	private static final String ADS_JSON_KEY = "ads_json";

	public static void saveAdsJson(JSONObject adsJson) {
		saveUserSetting(ADS_JSON_KEY, adsJson.toString());
	}

	/**
	 * Returns null both when no ads JSON is stored and when the stored text fails to parse; the
	 * parse error is only printed.
	 */
	public static JSONObject getAdsJson() {
		JSONObject adsJson = null;
		String json = getUserSetting(ADS_JSON_KEY, null);
		if (json != null) {
			try {
				adsJson = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return adsJson;
	}

	public static void saveInspiredBy(String response) {
		saveUserSetting(USER_SETTING_INSPIRED_BY, response);
	}

	public static String getInspiredBy() {
		return getUserSetting(USER_SETTING_INSPIRED_BY, null);
	}

	public static final String USER_SETTING_LAST_ENTERED_PHONE_NUMBER = "user_setting_last_entered_phone_number";

	public static final String USER_SETTING_HAS_SEEN_GUIDED_TOUR = "user_setting_has_seen_guided_tour";

	public static void setCurrentCity(String cityName) {
		saveUserSetting("current_city", cityName);
	}

	/**
	 * Priority is a stored current_city first, then the signed-in user's non-empty city, then the
	 * app-wide default. For example, a session city of A with nothing saved returns A; after
	 * setCurrentCity("B") it returns B.
	 */
	public static String getCurrentCity() {
		String defaultIfUserNotAdded = Constants.CITY_DEFAULT;
		if (TVAuth.hasValidSession()) {
			String usersCity = TVAuth.sharedInstance().getActiveSession()
					.getSessionUser().getCity();
			if (usersCity != null && !usersCity.isEmpty()) {
				defaultIfUserNotAdded = usersCity;
			}
		}
		return getUserSetting("current_city", defaultIfUserNotAdded);
	}

	/**
	 * False until setShowSellPurchaseOptions stores a value.
	 */
	public static boolean showSellPurchaseOptions() {
		return getUserSetting("show-sell-purchase", false);
	}

	public static void setShowSellPurchaseOptions(boolean show) {
		saveUserSetting("show-sell-purchase", show);
	}

	/**
	 * commit() writes synchronously and blocks the calling thread until the file is written.
	 */
	public static void saveUserSetting(String key, String object) {
		getmPrefsEditor().putString(key, object);
		getmPrefsEditor().commit();
	}

	public static void saveUserSetting(String key, boolean object) {
		getmPrefsEditor().putBoolean(key, object);
		getmPrefsEditor().commit();
	}

	public static void saveUserSetting(String key, Long object) {
		getmPrefsEditor().putLong(key, object);
		getmPrefsEditor().commit();
	}

	public static String getUserSetting(String key, String defaultValue) {
		return getmSharedPreferences().getString(key, defaultValue);
	}

	public static Long getUserSettingLong(String key, Long defaultValue) {
		return getmSharedPreferences().getLong(key, defaultValue);
	}

	public static boolean getUserSetting(String key, boolean defaultValue) {
		return getmSharedPreferences().getBoolean(key, defaultValue);
	}
}
