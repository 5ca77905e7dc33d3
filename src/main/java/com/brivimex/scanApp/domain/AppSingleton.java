/*
 * Lazily builds one shared set of services: a Volley request queue that sends over OkHttp with the
 * Stetho network interceptor, a ConfigManager, and a ScanResultHandler wired to both. Everything
 * is created from the application context on the first getInstance call. Later calls reuse those
 * objects and only refresh the static context.
 */
package com.brivimex.scanApp.domain;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.OkHttpClient;

public class AppSingleton {

    private static AppSingleton instance;

    private final ConfigManager configManager;
    private final ScanResultHandler scanResultHandler;
    private final RequestQueue requestQueue;
    /**
     * Static and rewritten by every getInstance call, so getContext returns null until getInstance
     * has run once.
     */
    private static Context context;

    private AppSingleton(Context context) {
        // The application context is kept rather than the caller's context, so no Activity is held
        // for the life of the process.
        this.context = context.getApplicationContext();
        configManager = new ConfigManager(this.context);
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.networkInterceptors().add(new StethoInterceptor());
        requestQueue = Volley.newRequestQueue(this.context, new OkHttpStack(okHttpClient));
        scanResultHandler = new ScanResultHandler(this.context, configManager, requestQueue);
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two instances with two
     * request queues; the context passed on later calls does not rebuild any service.
     */
    public static synchronized AppSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new AppSingleton(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ScanResultHandler getScanResultHandler() {
        return scanResultHandler;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
