/*
 * Runs scans against the server that ServerTest provides through url, data and server. An
 * activation QR stores the url and key, then takes a new key issued by the server. Send
 * immediately posts a scan and shows the server's answer as a toast. Scans made while offline wait
 * in the queue. Each failure, from missing config to no server at all, ends in a dialog. What the
 * server did is checked through the files under data.
 */
package com.brivimex.scanApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brivimex.scanApp.domain.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

// activation by QR, send immediately and the offline queue, against the scan server's stand-in
public class SendTest extends ServerTest {

    @Test
    public void activationQrStoresConfigAndTakesTheIssuedKey() throws Exception {
        MainActivity activity = startMain();

        // The url is given without its trailing slash, and the next assertion expects it stored
        // with the slash.
        scan(activity, "{\"qr_type\":\"activation_key\",\"key\":\"K1\",\"url\":\"" + url.substring(0, url.length() - 1) + "\"}");
        // Waits until the stored key is no longer K1, which shows that the key issued by the
        // server was taken.
        waitFor(() -> !config().getKey().equals("K1"));

        assertEquals(url, config().getUrl());
        List<String> issued = Files.readAllLines(data.resolve("issued"));
        // The first line of the issued file pairs the device id with the key now stored.
        // Util.getUuid() has a value here because the app set it when it started.
        assertEquals(Util.getUuid() + " " + config().getKey(), issued.get(0));
    }

    @Test
    public void sendImmediatelyPostsTheValueAndShowsTheAnswer() throws Exception {
        config().setUrl(url);
        config().setKey("K1");
        MainActivity activity = startMain();

        scan(activity, "ART-1001");
        // The toast shows the scanned value.
        waitFor(() -> ShadowToast.showedToast("ART-1001"));
        assertTrue(ShadowToast.showedToast("ART-1001"));
        // the server takes it only with the right key and checksum
        assertTrue(Files.readAllLines(data.resolve("scans")).get(0).endsWith(" " + Util.getUuid() + " ART-1001"));

        // a second time the server answers show_message
        scan(activity, "ART-1001");
        waitFor(() -> ShadowToast.showedToast("Al eerder gescand: ART-1001"));
        assertTrue(ShadowToast.showedToast("Al eerder gescand: ART-1001"));
    }

    @Test
    public void offlineScansQueueUp() throws Exception {
        config().setUrl(url);
        config().setKey("K1");
        MainActivity activity = startMain();
        setOffline();

        scan(activity, "ART-2");
        scan(activity, "ART-1");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.request_queue_view).getVisibility());
        assertEquals("ART-1", ((TextView) activity.findViewById(R.id.scanned_item_preview)).getText().toString());
        assertEquals("2 " + activity.getString(R.string.text_totaal_in_wachtrij),
                ((TextView) activity.findViewById(R.id.scanned_item_total)).getText().toString());
        // Nothing reached the server while the device was offline.
        assertNotEquals(true, Files.exists(data.resolve("scans")));

        scan(activity, "{\"qr_type\":\"activation_key\",\"key\":\"K1\",\"url\":\"" + url + "\"}");
        // An activation QR scanned offline shows the no-connection error instead of being queued.
        assertEquals(activity.getString(R.string.error_geen_verbinding), dialogText());
        // started again, the queue keeps its order
        assertEquals("ART-1", ((TextView) restart().findViewById(R.id.scanned_item_preview)).getText().toString());
    }

    @Test
    public void sendErrorsAreShown() throws Exception {
        MainActivity activity = startMain();
        scan(activity, "ART-1");
        // With no url and key stored, the scan fails at once with the no-config error.
        assertEquals(activity.getString(R.string.error_geen_config), dialogText());

        // a key that the server does not know: its ERROR answer, whose code names no text of the app's, shows its message
        config().setUrl(url);
        config().setKey("K9");
        scan(activity, "ART-2");
        waitFor(() -> "Onbekende sleutel".equals(dialogText()));
        assertEquals("Onbekende sleutel", dialogText());

        // an answer that is not JSON
        config().setKey("K1");
        // The server answers this path with plain text, and that text is shown unchanged in the
        // dialog.
        config().setUrl(url.replace("/scan/", "/other/"));
        scan(activity, "ART-3");
        waitFor(() -> dialogText().startsWith("Not found"));
        assertEquals("Not found: POST /other/", dialogText());

        // no server listening
        server.stop();
        // Once the server is stopped, the same url fails to connect, which is reported as the
        // no-connection error.
        config().setUrl(url);
        scan(activity, "ART-4");
        waitFor(() -> activity.getString(R.string.error_geen_verbinding).equals(dialogText()));
        assertEquals(activity.getString(R.string.error_geen_verbinding), dialogText());
    }
}
