/*
 * Runs once when the app process starts: it prepares the device id, registers crash reporting
 * tagged with the configured server URL and that id, and checks a remote version file. When that
 * file holds a higher version number than the installed one, an UpdateApkTask is started to fetch
 * the new APK. Without a network connection the check is skipped.
 */
package com.brivimex.scanApp;

import android.app.Application;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.brivimex.scanApp.domain.AppSingleton;
import com.brivimex.scanApp.domain.ConfigManager;
import com.brivimex.scanApp.domain.Util;

import io.fabric.sdk.android.Fabric;

public class ScanApplication extends Application{


    private static final String APK_URL = "http://scanner-updates.example/android/scanner.apk";
    private static final String APP_VERSION_URL = "http://scanner-updates.example/android/SCANNER_VERSION";

    @Override
    public void onCreate() {
        super.onCreate();
        // Called with the context before initFabric, which later reads the id through the
        // no-argument form.
        Util.getUuid(this);
        Log.d("test", "Scanner application started");

        initStetho();
        initFabric();
        updateApplication();
    }

    //-------------------------------------------------------------------------------------------------------------------------------
    //  INIT METHODS
    //-------------------------------------------------------------------------------------------------------------------------------

    private void initStetho() {
    }

    private void initFabric() {
        Fabric.with(this, new Crashlytics());
        ConfigManager cm = AppSingleton.getInstance(this).getConfigManager();
        String url = cm.getUrl();
        // The URL is attached as user name only when it is set and not blank.
        if (url != null && !url.trim().isEmpty()) {
            Crashlytics.setUserName(url);
        }
        Crashlytics.setUserIdentifier(Util.getUuid());
    }

    private void updateApplication() {
        // The installed version string is parsed as a whole number for the comparison in
        // onResponse.
        final int curVersion = Integer.parseInt(Util.getVersion(this));

        Log.d("test", "current version: " + curVersion);

        if (!Util.isNetworkAvailable(this)) {
            // geen internet verbinding
            return;
        }

        final AppSingleton appSingleton = AppSingleton.getInstance(this);

        // The request goes on the singleton's Volley queue, so onCreate returns at once and the
        // comparison happens later in the response listener.
        StringRequest getRequest = new StringRequest(Request.Method.GET, APP_VERSION_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String lastVersionStr = response.trim();

                        Log.d("test", "Last version: " + lastVersionStr);
                        int lastVersion = 0;
                        // Installed 12 with response " 13\n" trims to 13, and 12 < 13 starts the
                        // update; a body that is not a number leaves lastVersion at 0, so no
                        // update starts.
                        try {
                            lastVersion = Integer.parseInt(lastVersionStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (curVersion < lastVersion) {
                                Log.d("test", "nieuwe versie beschikbaar: " + lastVersion);
                                new UpdateApkTask(ScanApplication.this).execute(APK_URL);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = error.getMessage();
                        // Without a message, the raw response body is logged instead when one
                        // exists.
                        if (message == null && error.networkResponse != null) {
                            message = new String(error.networkResponse.data);
                        }
                        Log.e("test", "error: " + message);
                    }
                }
        );
        appSingleton.getRequestQueue().add(getRequest);
    }
}
