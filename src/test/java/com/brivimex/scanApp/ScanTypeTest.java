/*
 * Covers scan types from start to finish. A QR whose qr_type is scan_type adds a saved type to the
 * spinner, after the built-in Uit and Direct versturen. The spinner's choice decides whether a
 * scan is ignored, sent or queued. A chosen type's regex turns the scanned value into the text
 * shown for it. Types are kept in the ScanTypeManager preferences, so a restart brings back both
 * the types and the selected position.
 */
package com.brivimex.scanApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

// adding a scan type by QR, choosing it in the spinner, and queueing by it
public class ScanTypeTest extends AppTest {

    /**
     * After Java and JSON unescaping, the pattern text is /^(\d+)-(\d+)$/, slashes included. With
     * regex_replace "art $1 aantal $2", the scan 123-4 is shown as "art 123 aantal 4".
     */
    static final String VOORRAAD = "{\"qr_type\":\"scan_type\",\"name\":\"Voorraad\",\"on_scan\":\"add_to_queue\","
            + "\"regex\":\"/^(\\\\d+)-(\\\\d+)$/\",\"regex_replace\":\"art $1 aantal $2\"}";

    static void select(MainActivity activity, int position) throws Exception {
        // Positions follow the drop-down order that names lists: 0 is Uit, 1 is Direct versturen,
        // 2 is the first saved type.
        spinner(activity).setSelection(position);
        // the spinner tells its listener at its next layout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String names(Spinner spinner) {
        StringBuilder names = new StringBuilder();
        // what the drop-down shows
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Each item is appended through its toString, which for a ScanType is the display
            // name.
            names.append(spinner.getAdapter().getItem(i)).append(";");
        }
        return names.toString();
    }

    @Test
    public void scanTypeQrAddsASavedType() throws Exception {
        MainActivity activity = startMain();

        scan(activity, VOORRAAD);

        assertEquals(activity.getString(R.string.msg_scan_type_toegevoegd), ShadowToast.getTextOfLatestToast());
        // The new type comes third, after the two built-in ones.
        assertEquals("Uit;Direct versturen;Voorraad;", names(spinner(activity)));
        // Scanning a type with the same name again replaces it instead of adding a fourth entry.
        // The restart then shows that the new regex_replace was saved.
        scan(activity, VOORRAAD.replace("art $1", "artikel $1"));
        activity = restart();
        assertEquals("Uit;Direct versturen;Voorraad;", names(spinner(activity)));
        // Index 2 holds the saved type as changed by the second scan.
        assertEquals("artikel $1 aantal $2", handler().getScanTypes().get(2).getRegexReplace());
    }

    @Test
    public void spinnerChoosesTheScanType() throws Exception {
        // Registers one camera, so the preview has something to open while scanning is on.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity activity = startMain();
        CameraPreview camera = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        scan(activity, VOORRAAD);
        // Off pauses the camera; offline, Send immediately would queue the scan, Off does nothing with it
        setOffline();

        select(activity, 0);
        // With Uit selected, the preview holds no camera.
        assertNull(camera.getCameraInstance());
        scan(activity, "123-4");
        // Uit ignores the scan, so nothing is queued even though the device is offline.
        assertEquals(0, handler().getTotalInQueue());

        select(activity, 2);
        // Choosing a saved type opens the camera again.
        assertNotNull(camera.getCameraInstance());
        scan(activity, "123-4");
        // Voorraad's add_to_queue puts the scan in the queue.
        assertEquals(1, handler().getTotalInQueue());

        // with items queued, switching asks first: Nee keeps the type and the queue
        select(activity, 1);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_switch_type_with_queue), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles again, so any selection change posted by the dialog has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, spinner(activity).getSelectedItemPosition());
        assertEquals(1, handler().getTotalInQueue());

        // Ja empties the queue and switches
        select(activity, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, handler().getTotalInQueue());
        // The built-in type at position 1 has the name "Send immediately"; Direct versturen is
        // only what the spinner shows.
        assertEquals("Send immediately", handler().getScanTypes().get(handler().getSelectedScanTypeIndex()).getName());

        select(activity, 2);
        activity = restart();
        // The selected position itself is saved and restored on restart.
        assertEquals(2, spinner(activity).getSelectedItemPosition());
    }

    @Test
    public void scanTypeQueuesTheValueShownByItsRegex() throws Exception {
        MainActivity activity = startMain();
        scan(activity, VOORRAAD);
        // a type whose QR has no on_scan queues nothing
        scan(activity, "{\"qr_type\":\"scan_type\",\"name\":\"Telling\",\"regex\":\"/x/\",\"regex_replace\":\"y\"}");
        select(activity, 3);
        scan(activity, "123-5");
        // Telling is fourth in the spinner, at position 3, and its scan leaves the queue empty.
        assertEquals(0, handler().getTotalInQueue());
        select(activity, 2);

        scan(activity, "123-4");

        // The queue holds the raw value, while the preview shows the regex result.
        assertEquals(Arrays.asList("123-4"), handler().getScannedItemQueue().getScannedValues());
        assertEquals("art 123 aantal 4", ((TextView) activity.findViewById(R.id.scanned_item_preview)).getText().toString());
    }

    @Test
    public void multiScanTypeQueuesEachLineAfterTheFirst() throws Exception {
        // Writes a saved type straight into the ScanTypeManager preferences, under its name and
        // with the camelCase keys ScanType is read with, here with multiScan true. The restart
        // then loads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ScanTypeManager", Context.MODE_PRIVATE).edit()
                .putString("Inventaris", "{\"name\":\"Inventaris\",\"action\":\"add_to_queue\",\"multiScan\":true,"
                        + "\"regex\":\"ART-(\\\\d+)\",\"regexReplace\":\"artikel $1\"}").commit();
        MainActivity activity = restart();
        select(activity, 2);

        // With the pattern ART-(\d+) and "artikel $1", the lines ART-1 and ART-2 are queued and
        // shown as "artikel 1" and "artikel 2"; the first line, "locatie 7", is not queued.
        scan(activity, "locatie 7\nART-1\nART-2");

        // each line is queued once, shown by its own display line
        assertEquals(Arrays.asList("ART-1", "ART-2"), handler().getScannedItemQueue().getScannedValues());
        assertEquals("artikel 1", handler().getScannedItemQueue().get(0).getDisplayValue());
        assertEquals("artikel 2", handler().getScannedItemQueue().get(1).getDisplayValue());
    }
}
