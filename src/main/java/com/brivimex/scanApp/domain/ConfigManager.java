/*
 * Persists the server URL and the activation key in a private SharedPreferences file and reports
 * whether both are set. save takes both from an activation ScanResult, while setUrl and setKey
 * write them one at a time. A stored URL always ends with "/".
 */
package com.brivimex.scanApp.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivimex.scanApp.domain.model.ScanResult;

public class ConfigManager {

    private static final String SHARED_PREF_CONFIG = "ConfigManager";
    private static final String SHARED_PREF_KEY = "key";
    private static final String SHARED_PREF_URL = "url";
    private final SharedPreferences configPref;

    public ConfigManager(Context context) {
        Context appContext = context.getApplicationContext();
        configPref = appContext.getSharedPreferences(SHARED_PREF_CONFIG, Context.MODE_PRIVATE);
    }

    public void save(ScanResult scanResult) {
        SharedPreferences.Editor editor = configPref.edit();
        // A result that is not an activation code writes nothing, and the editor is applied empty.
        if (scanResult.isActivationCode()) {
            editor.putString(SHARED_PREF_KEY, scanResult.getKey());
            String url = scanResult.getUrl();
            if(!url.endsWith("/")) {
                url += "/";
            }
            editor.putString(SHARED_PREF_URL, url);
        }
        // apply writes to disk asynchronously, but reads on this SharedPreferences see the new
        // values at once.
        editor.apply();
    }

    public boolean hasConfig() {
        String url = getUrl();
        String key = getKey();
        // Both getters default to "", so an empty value counts as missing, just like null.
        return url != null && !url.equals("") && key != null && !key.equals("");
    }

    public void setUrl(String url){
        if(!url.endsWith("/")) {
            url += "/";
        }
        SharedPreferences.Editor editor = configPref.edit();
        editor.putString(SHARED_PREF_URL, url);
        editor.apply();
    }

    public void setKey(String key){
        SharedPreferences.Editor editor = configPref.edit();
        editor.putString(SHARED_PREF_KEY, key);
        editor.apply();
    }

    public String getUrl() {
        return configPref.getString(SHARED_PREF_URL, "");
    }

    public String getKey() {
        return configPref.getString(SHARED_PREF_KEY, "");
    }

}
