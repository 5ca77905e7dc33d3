/*
 * Keeps the in-memory list of scan types: two built-in ones first, then the ones saved as JSON in
 * one SharedPreferences file, keyed by name. The selected type's name is kept in a second
 * preferences file and restored when the manager is built. If that saved name no longer matches a
 * type, the selection falls back to the default. addScanType changes the list and writes the
 * type's JSON back, while setSelectedScanType persists only names that resolve.
 */
package com.brivimex.scanApp.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivimex.scanApp.BaseActivity;
import com.brivimex.scanApp.R;
import com.brivimex.scanApp.domain.model.ScanType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScanTypeManager {

    /**
     * Name of the built-in type that is used as the fallback selection.
     */
    private static final String DEFAULT_SCANTYPE = "Send immediately";
    private static final String SHARED_PREF_KEY = ScanTypeManager.class.getSimpleName();
    private static final String SHARED_PREF_SELECTED_SCANTYPE = "selectedScanType";

    private final ObjectMapper jsonMapper = new ObjectMapper();
    private final List<ScanType> scanTypes = new ArrayList<>();
    private final SharedPreferences sharedPrefs;
    private final SharedPreferences selectedPrefs;
    /**
     * Never null once the constructor returns, because the default built-in is always in the list
     * and the setter only assigns types it has found.
     */
    private ScanType selectedScanType;

    public ScanTypeManager(Context context) {
        // add two standard scantypes
        scanTypes.add(new ScanType("Off", context.getString(R.string.text_off)));
        scanTypes.add(new ScanType(DEFAULT_SCANTYPE, context.getString(R.string.text_send_immediately)));

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        selectedPrefs = context.getSharedPreferences(SHARED_PREF_SELECTED_SCANTYPE, Context.MODE_PRIVATE);

        // Must run after the built-ins are added, so that a saved selection naming one of them can
        // resolve.
        loadSavedScanTypes();
    }

    private void loadSavedScanTypes() {
        // Every stored value is parsed and appended in the map's iteration order; an entry that
        // fails to parse is logged and skipped.
        for (Object s : sharedPrefs.getAll().values()) {
            try {
                ScanType scanType = jsonMapper.readValue(s.toString(), ScanType.class);
                // Saved types show their raw name, since they have no localized label.
                scanType.setDisplayName(scanType.getName());
                scanTypes.add(scanType);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        selectedScanType = getScanType(selectedPrefs.getString(SHARED_PREF_SELECTED_SCANTYPE, DEFAULT_SCANTYPE));
        if (selectedScanType == null) {
            selectedScanType = getScanType(DEFAULT_SCANTYPE);
        }
    }

    public List<ScanType> getScanTypes() {
        return scanTypes;
    }

    /**
     * For an existing name, only regexReplace is replaced; the action is kept, and the regex
     * changes only when it is given in slash form, e.g. "/\d+/" is stored as "\d+".
     */
    public void addScanType(BaseActivity activity, String name, String action, String regex, String regexReplace) {
        ScanType scanType = null;
        for (ScanType st : scanTypes) {
            if (st.getName().equals(name)) {
                scanType = st;
                break;
            }
        }

        if (scanType == null) {
            scanType = new ScanType(name, action, regex, regexReplace);
            scanType.setDisplayName(name);
            scanTypes.add(scanType);
        }
        else {
            scanType.setRegexReplace(regexReplace);
        }

        // strip surrounding slashes from a /regex/ notation
        if (regex.startsWith("/") && regex.endsWith("/"))
            scanType.setRegex(regex.substring(1, regex.length() - 1));

        try {
            String json = jsonMapper.writeValueAsString(scanType);
            // Keyed by name, so adding the same name again overwrites its stored entry.
            sharedPrefs.edit().putString(name, json).apply();
        }
        catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // The message is shown even when serialization failed.
        activity.displayMessage(R.string.msg_scan_type_toegevoegd);
    }

    public ScanType getScanType(String scanTypeName) {
        if (scanTypeName == null) {
            return null;
        }

        for (ScanType st : scanTypes) {
            if (st.getName().equals(scanTypeName)) {
                return st;
            }
        }

        return null;
    }

    public ScanType getSelectedScanType() {
        return selectedScanType;
    }

    /**
     * Unknown or null names are ignored and the previous selection stays in place.
     */
    public void setSelectedScanType(String scanTypeName) {
        ScanType scanType = getScanType(scanTypeName);

        if (scanType != null) {
            selectedScanType = scanType;
            selectedPrefs.edit().putString(SHARED_PREF_SELECTED_SCANTYPE, scanTypeName).apply();
        }
    }

}
