/*
 * Checks three things about the config screen: it shows the stored key, edits to url and key are
 * kept through an app restart, and its Up button leads back to MainActivity. openConfig clicks the
 * menu item, checks which activity was asked for, and builds that screen from the same intent.
 */
package com.brivimex.scanApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

// the config screen, opened from MainActivity's menu
public class ConfigTest extends AppTest {

    static ConfigActivity openConfig(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_config);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
    }

    @Test
    public void configScreenSavesUrlAndKey() throws Exception {
        config().setKey("K1");
        ConfigActivity screen = openConfig(startMain());
        assertEquals("K1", ((EditText) screen.findViewById(R.id.editTextKey)).getText().toString());

        ((EditText) screen.findViewById(R.id.editTextUrl)).setText("http://127.0.0.1:8080/scan");
        ((EditText) screen.findViewById(R.id.editTextKey)).setText("K2");
        // Up leads to MainActivity
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());

        // Counts the dialogs shown so far, so the check after the restart can tell whether
        // starting again added an error dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        screen = openConfig(restart());
        assertEquals("http://127.0.0.1:8080/scan/", ((EditText) screen.findViewById(R.id.editTextUrl)).getText().toString());
        assertEquals("K2", ((EditText) screen.findViewById(R.id.editTextKey)).getText().toString());
        // configured, the start shows no error
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
