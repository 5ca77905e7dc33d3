/*
 * Drives ScannedItemsActivity through its buttons. The list shows the saved queue, and deleting a
 * row or clearing the list asks first. Sending posts each item and closes the screen once the
 * queue is empty, while errors keep the queue. queueTwo builds a two-item queue. openQueue opens
 * the screen through MainActivity's button and idles so the list is filled. answer presses a
 * button on the latest dialog. url and data come from ServerTest.
 */
package com.brivimex.scanApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

// the queue screen, opened from MainActivity's "view queue" button, and sending the queue
public class QueueTest extends ServerTest {

    // two scans queued: the first with no network, the second because the queue is not empty
    static MainActivity queueTwo() throws Exception {
        MainActivity activity = startMain();
        // The current network info is kept so it can be put back after the offline scan.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        setOffline();
        scan(activity, "ART-1");
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        scan(activity, "ART-2");
        return activity;
    }

    static ScannedItemsActivity openQueue(MainActivity activity) {
        activity.findViewById(R.id.button_wachtrij_bekijken).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannedItemsActivity.class.getName(), intent.getComponent().getClassName());
        ScannedItemsActivity screen = Robolectric.buildActivity(ScannedItemsActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void queueScreenListsDeletesAndClears() throws Exception {
        queueTwo();
        // The screen is opened after a restart, so the two items must come from what was saved,
        // not only from memory.
        ScannedItemsActivity screen = openQueue(restart());
        ListView list = screen.findViewById(R.id.scanned_item_list);
        assertEquals(2, list.getAdapter().getCount());

        // A fresh row view is bound to position 0, and its delete button acts on that item.
        View row = list.getAdapter().getView(0, null, list);
        String value = ((TextView) row.findViewById(R.id.list_item)).getText().toString();
        row.findViewById(R.id.delete_btn).performClick();
        // The prompt is the confirmation text, then a newline, then the row's text.
        assertEquals(screen.getString(R.string.msg_bevestig_verwijder_item) + "\n" + value, dialogText());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        // The same row is clicked again after the negative answer left the list unchanged.
        row.findViewById(R.id.delete_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        // After the delete, no key equal to the row's text remains in the ItemQueue preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ItemQueue", Context.MODE_PRIVATE).contains(value));

        screen.findViewById(R.id.button_clear).performClick();
        assertEquals(screen.getString(R.string.msg_bevestig_lijst_leegmaken), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, handler().getTotalInQueue());
        // Clearing the list also finishes the screen.
        assertTrue(screen.isFinishing());

        screen = openQueue(restart());
        // An empty queue shows the placeholder and hides both the list and the bar with the send
        // and delete buttons.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvPlaceholder).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.scanned_item_list).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llSendDelete).getVisibility());
    }

    @Test
    public void sendPostsEachItemAndClosesWhenEmpty() throws Exception {
        MainActivity activity = queueTwo();
        config().setUrl(url);
        config().setKey("K1");
        ScannedItemsActivity screen = openQueue(activity);

        screen.findViewById(R.id.button_send).performClick();
        // Sending completes asynchronously, so the test waits until the screen finishes.
        waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertEquals(Collections.emptyList(), handler().getScannedItemQueue().getScannedValues());
        // The scans file holds two lines, one for each queued item.
        assertEquals(2, Files.readAllLines(data.resolve("scans")).size());
    }

    @Test
    public void sendErrorsKeepTheQueue() throws Exception {
        MainActivity activity = queueTwo();
        config().setUrl(url);
        // K9 is a key the server rejects.
        config().setKey("K9");
        ScannedItemsActivity screen = openQueue(activity);
        String errorQueue = screen.getString(R.string.error_queue);

        screen.findViewById(R.id.button_send).performClick();
        // The dialog shows the error_queue text followed by the server's message.
        waitFor(() -> (errorQueue + "Onbekende sleutel").equals(dialogText()));
        assertEquals(errorQueue + "Onbekende sleutel", dialogText());
        // The failed send removed nothing, and the items keep their order.
        assertEquals(Arrays.asList("ART-1", "ART-2"), handler().getScannedItemQueue().getScannedValues());

        setOffline();
        screen.findViewById(R.id.button_send).performClick();
        // There is no waitFor here: when offline, the error dialog is already shown by the time
        // the click returns.
        assertEquals(errorQueue + screen.getString(R.string.error_geen_verbinding), dialogText());
        assertFalse(screen.isFinishing());
    }
}
