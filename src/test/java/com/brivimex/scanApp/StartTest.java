/*
 * Checks what the main screen shows on first launch: the permission request, the scanner view, the
 * missing-configuration dialog and the scan-type spinner. It also checks that the volume keys
 * drive the scanner's torch. Both tests rely on the launchMain, startMain and dialogText helpers
 * inherited from AppTest.
 */
package com.brivimex.scanApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.view.KeyEvent;
import android.widget.Spinner;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void startAsksPermissionsShowsScannerNoConfigErrorAndScanTypes() throws Exception {
        MainActivity activity = launchMain();

        assertTrue(activity.getApplication() instanceof ScanApplication);
        // Only the last permission request is inspected, and assertArrayEquals compares element by
        // element, so camera and storage must be asked together and in this order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.findViewById(R.id.barcode_scanner).isShown());
        // With no configuration stored, the dialog the app shows first must carry the
        // missing-configuration error text.
        assertEquals(activity.getString(R.string.error_geen_config), dialogText());
        Spinner spinner = spinner(activity);
        // The spinner has exactly two entries with the off entry at position 0, yet the selection
        // starts on send-immediately, so the default choice is not the first item.
        assertEquals(2, spinner.getCount());
        assertEquals(activity.getString(R.string.text_off), spinner.getItemAtPosition(0).toString());
        assertEquals(activity.getString(R.string.text_send_immediately), spinner.getSelectedItem().toString());
    }

    @Test
    public void volumeKeysSwitchTheScannerViewsTorch() throws Exception {
        MainActivity activity = startMain();
        DecoratedBarcodeView barcodeView = activity.findViewById(R.id.barcode_scanner);
        // Records the torch callbacks in the order they arrive, so the final assertion checks both
        // the state each key produced and their sequence.
        List<String> torch = new ArrayList<>();
        barcodeView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                torch.add("on");
            }

            @Override
            public void onTorchOff() {
                torch.add("off");
            }
        });

        // onKeyDown must return true for each volume key, which means the activity consumes them.
        // Volume up must switch the torch on and volume down off, giving the list on, off.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(Arrays.asList("on", "off"), torch);
    }
}
