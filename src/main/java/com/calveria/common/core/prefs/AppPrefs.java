/*
 * Gives static accessors over the single app preferences file from PrefUtils for account, city,
 * location, door-open and notice settings. String reads return "" when a key is missing, and
 * boolean and int reads default to false and 0. Every write uses apply(), so it is persisted
 * asynchronously, but it is visible to reads in the same process at once. Some values are stored
 * per person by appending the person id to the key.
 */
package com.calveria.common.core.prefs;

import android.content.SharedPreferences;

import com.calveria.common.bean.CityVo;
import com.calveria.common.utils.PrefUtils;
import com.calveria.common.utils.StringUtils;

/**
 * 账号、城市与开门相关的本地设置
 */
public class AppPrefs {

    /**
     * Fetched on each call, so DisplayUtils.init must have run before any accessor is used.
     */
    private static SharedPreferences prefs() {
        return PrefUtils.prefs();
    }

    private static String get(String key) {
        // A missing key gives "", never null.
        return prefs().getString(key, "");
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getPersonId() {
        return get("personId");
    }

    public static void setPersonId(String personId) {
        put("personId", personId);
    }

    public static boolean isLoggedIn() {
        // Logged-in state is derived only from a non-empty stored personId; clearing it with
        // setPersonId("") logs the user out.
        return !StringUtils.isEmpty(getPersonId());
    }

    public static String getMobile() {
        return get("mobile");
    }

    public static void setMobile(String mobile) {
        put("mobile", mobile);
    }

    public static String getRoomId() {
        return get("roomId");
    }

    public static void setRoomId(String roomId) {
        put("roomId", roomId);
    }

    public static boolean hasUnreadNotice() {
        return prefs().getBoolean("hasUnreadNotice", false);
    }

    public static void setHasUnreadNotice(boolean unread) {
        put("hasUnreadNotice", unread);
    }

    public static void setMessageCenterShowing(boolean showing) {
        put("messageCenterShowing", showing);
    }

    public static String getCityId() {
        return get("cityId");
    }

    public static String getCityName() {
        return get("cityName");
    }

    public static void setCity(CityVo city) {
        // Both keys are written in one edit, so the id and the name always change together.
        prefs().edit().putString("cityId", city.getId()).putString("cityName", city.getName()).apply();
    }

    public static String getLongitude() {
        return get("longitude");
    }

    public static void setLongitude(String longitude) {
        put("longitude", longitude);
    }

    public static String getLatitude() {
        return get("latitude");
    }

    public static void setLatitude(String latitude) {
        put("latitude", latitude);
    }

    /**
     * 开门二维码，按人保存
     */
    public static String getDoorQrcode(String personId) {
        // For example, person "123" reads key "doorQrcode_123"; an empty personId reads
        // "doorQrcode_".
        return get("doorQrcode_" + personId);
    }

    /**
     * 上次指纹验证的时间（yyyy-MM-dd HH:mm:ss），按人保存
     */
    public static String getVerifyTime(String personId) {
        return get("verifyTime_" + personId);
    }

    public static void saveVerifyTime(String personId, String time) {
        put("verifyTime_" + personId, time);
    }

    /**
     * 开门方式，0 为未设置
     */
    public static int getUnlockType() {
        return prefs().getInt("unlockType", 0);
    }

    public static void setOpenType(int type) {
        // Written through PrefUtils.putInt into the same file as the other settings.
        PrefUtils.putInt("openType", type);
    }

    public static String getProtocolUrl() {
        return get("protocolUrl");
    }

    public static void setProtocolUrl(String url) {
        put("protocolUrl", url);
    }

    public static boolean isBleDisabled() {
        return prefs().getBoolean("bleDisabled", false);
    }

    public static void setOpenState(String state) {
        put("openState", state);
    }

    public static void setDoorOpened(boolean opened) {
        put("doorOpened", opened);
    }

    /**
     * 为 true 时同步密码后不取消服务器上的旧密码
     */
    public static boolean isSyncOnly() {
        return prefs().getBoolean("syncOnly", false);
    }

    public static void saveLongTimePwd(String json) {
        // Stores the JSON string as given; it is not parsed or checked.
        put("longTimePwd", json);
    }
}
