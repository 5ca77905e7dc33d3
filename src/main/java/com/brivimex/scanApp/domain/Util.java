/*
 * Static helpers that read facts about the device and the app: a per-install id kept in private
 * SharedPreferences, the version code, whether a network is connected, whether a string parses as
 * a JSON object, and the build serial. getUuid(Context) stores the id in a static field. The
 * no-argument getUuid only returns that field, so it needs the context version to have run earlier
 * in the process.
 */
package com.brivimex.scanApp.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Util {

    private static final String SHARED_PREF_DEVICE = "Device";
    private static final String SHARED_PREF_UUID = "uuid";
    private static String uuid;

    // the device id is made once and kept in the preferences
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);
        // The stored value is read on every call, so the result always matches what is saved.
        uuid = prefs.getString(SHARED_PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(SHARED_PREF_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getUuid() {
        return uuid;
    }

    public static String getVersion(Context context) {
        try {
            // The version code as text: version code 12 gives "12", and a failed package lookup
            // gives "0".
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isJSON(String value) {
        try {
            // Only an object counts: text such as "[1]" or "5" fails to build a JSONObject, and
            // the method returns false.
            new JSONObject(value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static String getSerial() {
        return Build.SERIAL;
    }
}
