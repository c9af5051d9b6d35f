/*
 * Every accessor fetches the same private preferences file through AppContext on each call, then
 * reads or writes the entry keyed by the constant's name(), so the constant is the only handle a
 * caller needs. Writes use apply, which updates the in-memory values at once and saves to disk in
 * the background, so a read right after a set sees the new value. No type is tied to a key:
 * calling getInt on a key written with setString makes SharedPreferences throw ClassCastException.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import core.AppContext;

/**
 * Every setting the app keeps. Each constant is one key, stored under its own name in the app's
 * SharedPreferences, so a value set by one screen is read back by another and survives a restart.
 * A key never written reads as null, false or 0; IS_FIRST_CONNECTION and IS_FIRST_TIME_LAUNCH read true.
 */
public enum AppPreferences {
    /**
     * Renaming a constant changes its stored key, so values saved under the old name are no longer
     * read.
     */
    ABOUT_LINK,
    APP_ID,
    APP_LAUNCH_COUNT,
    APP_OPEN_ACTIVE,
    APP_OPEN_AD_UNIT,
    APP_OPEN_IN_IRAN,
    APP_VERSION,
    AUTO_CONNECT,
    AUTO_CONNECT_PING,
    BANNER_NATIVE1_IN_IRAN,
    BANNER_NATIVE2_IN_IRAN,
    BANNER_NATIVE3_IN_IRAN,
    BANNER_NATIVE_ACTIVE_1,
    BANNER_NATIVE_ACTIVE_2,
    BANNER_NATIVE_ACTIVE_3,
    BANNER_NATIVE_AD_UNIT_1,
    BANNER_NATIVE_AD_UNIT_2,
    BANNER_NATIVE_AD_UNIT_3,
    CLICK_TO_CON,
    CONNECTION_COUNT,
    CONNECTION_PING,
    CONNECTION_STATUS,
    CONNECTION_TIMER,
    CONNECT_DELAY,
    DELAY_SMART,
    DIS_CONNECT_DELAY,
    DNS_SERVER,
    EMAIL_ADDRESS,
    ENGLISH_UPDATE_TEXT,
    FCM_TOKEN,
    FORCE_LIMIT,
    FORCE_UPDATE,
    FOREIGN_SMART,
    GOOGLE_PLAY_LINK,
    INSTAGRAM_ADDRESS,
    INTERSTITIAL_CONNECT_AD_UNIT,
    INTERSTITIAL_DISCONNECT_AD_UNIT,
    INTERSTITIAL_SMART_CONNECT_AD_UNIT,
    INTERSTITIAL_SMART_DISCONNECT_AD_UNIT,
    INT_CON_ACTIVE,
    INT_DIS_ACTIVE,
    INT_SMART_CON_ACTIVE,
    INT_SMART_CON_INTERVAL,
    INT_SMART_DISCONNECT_ACTIVE,
    INT_SMART_DISCONNECT_INTERVAL,
    IS_CONNECTING_ACTIVITY_NOT_SEEN,
    IS_FIRST_CONNECTION,
    IS_FIRST_TIME_LAUNCH,
    IS_GDPR_ACTIVE,
    IS_IRANIAN_USER,
    LANGUAGE_SELECTED,
    LAST_UPDATE_TIME,
    LOAD_ADS_BY_VPN,
    LOAD_SMART_TOGETHER,
    LOCATION_NAME,
    POLICY_LINK,
    RESTART_TIME_LIMIT,
    RESTART_TIME_LIMIT_ENABLED,
    REWARD_AD_UNIT,
    REWARD_INTERSTITIAL_CONNECT_AD_UNIT,
    REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT,
    REW_ACTIVE,
    REW_INT_CON_ACTIVE,
    REW_INT_DIS_ACTIVE,
    SELECTED_LOCATION,
    SELECTED_LOCATION_SERVER_INDEX,
    SERVER_FIND,
    SHOWED_APP_VERSION_UPDATE,
    SHOW_ADMOB_ADS,
    SMART_ACTIVE,
    SMART_SERVER,
    TELEGRAM_ADDRESS,
    UNIQUE_DEVICE_ID,
    UPDATE_LINK,
    UPDATE_TEXT,
    USER_AUTO_HANDLER,
    USER_CONNECTION_LIMIT,
    USER_CONNECTION_LIMIT_INCREASED,
    YOUTUBE_ADDRESS,
    smartAdsScenario;

    /**
     * All keys live in this one file, so changing the name leaves every stored setting behind.
     */
    private static final String FILE_NAME = "app_preferences";

    /**
     * AppContext must already hold a context before any constant is read or written.
     */
    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean() {
        // Only these two keys default to true. Before any write, IS_FIRST_TIME_LAUNCH.getBoolean()
        // returns true while AUTO_CONNECT.getBoolean() returns false.
        return prefs().getBoolean(name(), this == IS_FIRST_CONNECTION || this == IS_FIRST_TIME_LAUNCH);
    }

    public void setBoolean(boolean value) {
        prefs().edit().putBoolean(name(), value).apply();
    }

    public int getInt() {
        return prefs().getInt(name(), 0);
    }

    public void setInt(int value) {
        prefs().edit().putInt(name(), value).apply();
    }

    public long getLong() {
        return prefs().getLong(name(), 0L);
    }

    public void setLong(long value) {
        prefs().edit().putLong(name(), value).apply();
    }

    public float getFloat() {
        return prefs().getFloat(name(), 0f);
    }

    public void setFloat(float value) {
        prefs().edit().putFloat(name(), value).apply();
    }

    public String getString() {
        // A missing key reads as null, which callers such as ClickListener check before using the
        // value.
        return prefs().getString(name(), null);
    }

    public void setString(String value) {
        // Passing null to putString removes the key, so it reads back as null.
        prefs().edit().putString(name(), value).apply();
    }
}
