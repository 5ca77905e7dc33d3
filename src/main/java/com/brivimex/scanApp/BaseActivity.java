/*
 * Gives every screen that extends it three ways to tell the user something. displayPrompt shows a
 * two-button AlertDialog, and its listeners decide what each answer does. displayError shows a
 * dialog with one OK button that has no listener, so OK only closes it. displayMessage shows a
 * Toast, long unless a duration is given. The int overloads turn a string resource into text with
 * getString and pass it to the String versions.
 */
package com.brivimex.scanApp;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity {

    public void displayPrompt(String text, String yes, String no, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(yes, yesListener)
                .setNegativeButton(no, noListener)
                .show();
    }

    public void displayError(int messageId) {
        displayError(getString(messageId));
    }

    public void displayError(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void displayMessage(int messageId) {
        displayMessage(getString(messageId));
    }

    public void displayMessage(String message) {
        displayMessage(message, Toast.LENGTH_LONG);
    }

    public void displayMessage(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }
}
