/*
 * Shows the stored server URL and key in two text fields and writes every edit straight back to
 * the shared ConfigManager, so there is no separate save step. fillEditFields copies the stored
 * values into the fields before the text watchers are attached, which keeps that initial fill from
 * being written back.
 */
package com.brivimex.scanApp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.brivimex.scanApp.domain.AppSingleton;
import com.brivimex.scanApp.domain.ConfigManager;

public class ConfigActivity extends BaseActivity {

    private ConfigManager configManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // The ConfigManager comes from the app-wide singleton, so MainActivity sees the new values
        // when it fetches it again in onResume.
        configManager = AppSingleton.getInstance(this).getConfigManager();
        fillEditFields();

        final EditText editTextUrl = findViewById(R.id.editTextUrl);
        final EditText editTextKey = findViewById(R.id.editTextKey);

        editTextUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String url = s.toString();
                // Runs after every keystroke, so each partly typed URL is stored as well until
                // typing is finished.
                configManager.setUrl(url);
            }
        });

        editTextKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                configManager.setKey(editTextKey.getText().toString());
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void fillEditFields() {

        String url = configManager.getUrl();
        String key = configManager.getKey();

        EditText editTextUrl = findViewById(R.id.editTextUrl);
        EditText editTextKey = findViewById(R.id.editTextKey);

        editTextUrl.setText(url);
        editTextKey.setText(key);
    }
}
