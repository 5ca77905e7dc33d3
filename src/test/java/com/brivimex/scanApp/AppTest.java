/*
 * Base for the Robolectric app tests. It launches MainActivity with the camera and storage
 * permissions granted, and it passes decoded text straight to the activity's private barcode
 * callback. Private fields are reached by reflection. Each helper that changes the UI idles the
 * main looper afterwards, so posted work has run before the asserts. The static AppSingleton
 * instance is cleared after each test and by restart, so the next getInstance builds a new one;
 * this is how tests check what persists.
 */
package com.brivimex.scanApp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivimex.scanApp.domain.AppSingleton;
import com.brivimex.scanApp.domain.ConfigManager;
import com.brivimex.scanApp.domain.ScanResultHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

// Starts the app as its manifest does, and does the camera's part by handing decoded text to MainActivity.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void beepWithoutAudio() {
        // Every data source gets an empty MediaInfo, which ShadowMediaPlayer needs before it can
        // prepare and play the scan sound.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
    }

    // AppSingleton is a static that outlives Robolectric's application of one test
    @After
    public void resetSingleton() throws Exception {
        clearSingleton();
    }

    /**
     * The field named instance is static, so Field.set takes a null owner.
     */
    static void clearSingleton() throws Exception {
        set(AppSingleton.class, null, "instance", null);
    }

    static MainActivity startMain() {
        // The permissions are granted before setup, so MainActivity already holds both when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        return launchMain();
    }

    static MainActivity launchMain() {
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs the work it posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    // the app started anew: the singleton is made again from what was saved
    static MainActivity restart() throws Exception {
        clearSingleton();
        return startMain();
    }

    static void scan(MainActivity activity, String text) throws Exception {
        // as if the 3 seconds that MainActivity leaves between two scans have passed
        set(MainActivity.class, activity, "lastTimeStamp", 0L);
        // The callback is read by its field name, so renaming that field in MainActivity breaks
        // every scan in the tests.
        BarcodeCallback callback = field(activity, "barcodeCallback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        idle();
    }

    static Spinner spinner(MainActivity activity) throws Exception {
        return field(activity, "scanTypeSpinner");
    }

    /**
     * Only the runtime class itself is searched, so a field declared in a superclass is not found.
     * The cast is unchecked and fails where the caller assigns the result, if the type is wrong.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main looper until the condition holds: answers from the network arrive on other threads
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 50 ms, about 10 seconds, and returns without failing.
        // Callers assert afterwards, so a timeout shows up as a failed assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message TextView of the most recent dialog, and returns null when no dialog
        // has been shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static ConfigManager config() {
        return AppSingleton.getInstance(RuntimeEnvironment.getApplication()).getConfigManager();
    }

    static void setOffline() {
        // With no active network info, Util.isNetworkAvailable returns false.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    static ScanResultHandler handler() {
        return AppSingleton.getInstance(RuntimeEnvironment.getApplication()).getScanResultHandler();
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
