/*
 * Turns each scanned value into a configuration change, a new scan type, an immediate POST to the
 * configured server, or an entry in the persistent item queue, depending on the value's JSON
 * qrType and the selected scan type. send builds a Volley POST with key, checksum and device
 * headers and routes the reply through handleResponse. handleResponse parses ApiResponse JSON to
 * show messages or errors and to adopt a new activation key. sendQueue posts every queued value
 * and removes each one only when the server answers ok. The inQueueMode flag, together with a
 * non-empty queue, makes "Send immediately" scans queue instead of send until the queue is sent or
 * cleared.
 */
package com.brivimex.scanApp.domain;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivimex.scanApp.BaseActivity;
import com.brivimex.scanApp.R;
import com.brivimex.scanApp.domain.model.ApiResponse;
import com.brivimex.scanApp.domain.model.ScanResult;
import com.brivimex.scanApp.domain.model.ScanType;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanResultHandler {

    private final Context context;

    private final ConfigManager configManager;
    private final ObjectMapper jsonMapper;
    private final ItemQueue itemQueue;
    private final ScanTypeManager scanTypeManager;
    private final RequestQueue requestQueue;
    /**
     * Set when a scan is queued while offline, or when the selected type's action is add_to_queue;
     * isInQueueMode also reports true while the queue is non-empty.
     */
    private boolean inQueueMode;

    ScanResultHandler(Context context, ConfigManager configManager, RequestQueue requestQueue) {
        this.context = context;
        this.requestQueue = requestQueue;
        this.configManager = configManager;
        this.scanTypeManager = new ScanTypeManager(context);
        jsonMapper = new ObjectMapper();
        itemQueue = new ItemQueue(context);
        inQueueMode = false;
    }

    public void handle(BaseActivity activity, String scannedValue) throws ScanAppException {
        boolean isJson = true;
        try {
            // Any value Jackson cannot read as a ScanResult, such as a plain barcode, throws an
            // IOException and is handled below by the selected scan type with no ScanResult; a
            // ScanAppException thrown inside this block is not caught here.
            ScanResult scanResult = jsonMapper.readValue(scannedValue, ScanResult.class);
            String qrType = scanResult.getQrType();
            Log.d("test", "type:" + scanResult.getQrType());
            // JSON without a qrType takes the default branch, like any other payload.
            if(qrType == null) {
                qrType = "";
                scanResult.setQrType(qrType);
            }
            switch (qrType){
                case "activation_key":
                    if(scannedValue.contains("\n")){
                        // Line breaks are stripped so that "{...}\n" is posted as "{...}".
                        scannedValue = scannedValue.replaceAll("\n", "");
                    }
                    // The configuration is saved only when online; the activation JSON itself is
                    // then posted to the newly saved URL, and without a network nothing is saved
                    // and a no-connection error is thrown.
                    if (Util.isNetworkAvailable(context)) {
                        configManager.save(scanResult);
                        send(activity, scannedValue);
                    }else{
                        throw new ScanAppException(R.string.error_geen_verbinding);
                    }
                    break;
                case "scan_type":
                    if(scannedValue.contains("\n")){
                        scannedValue = scannedValue.replaceAll("\n", "");
                    }
                    scanTypeManager.addScanType(activity, scanResult.getName(), scanResult.getOnScan(), scanResult.getRegex(), scanResult.getRegexReplace());
                    break;
                default:
                    handleByScanType(activity, scanResult, scannedValue);
                    break;
            }
        } catch (IOException e) {
            isJson = false;
        }
        if(!isJson) {
            handleByScanType(activity, null, scannedValue);
        }
    }

    /**
     * Dispatches on the selected type's name: "Send immediately" posts or queues, "Off" drops the
     * scan, and any other name acts only when its action is add_to_queue, otherwise nothing
     * happens.
     */
    private void handleByScanType(BaseActivity activity, ScanResult scanResult, String scannedValue) throws ScanAppException {
        ScanType scanType = scanTypeManager.getSelectedScanType();
        switch (scanType.getName()){
            case "Send immediately":
                if(scannedValue.contains("\n")){
                    scannedValue = scannedValue.replaceAll("\n", "");
                }

                String displayValue = (scanResult != null && scanResult.hasDescription()) ? scanResult.toString() : scannedValue;
                // Once anything is queued, later scans also join the queue behind it instead of
                // being posted ahead of the waiting items.
                if (Util.isNetworkAvailable(context) && !isInQueueMode()) {
                    send(activity, scannedValue);
                } else {
                    itemQueue.add(scannedValue, displayValue);
                    // Stays set until sendQueue or clearQueue runs under "Send immediately", or
                    // until setSelectedScanType is called.
                    inQueueMode = true;
                }
                break;
            case "Off":
                break;
            default:
                // Assume 'Add to queue'
                if("add_to_queue".equals(scanType.getAction())){
                    handleValue(scanResult, scannedValue, scanType);
                }
        }
    }

    private void handleValue(ScanResult scanResult, String scannedValue, ScanType scanType) {
        if(scanType.isMultiScan()) {
            // The display text prefers the ScanResult description, then the regex replacement with
            // spaces before commas removed ("a ,b" becomes "a,b"), then the raw value.
            String displayValue = (scanResult != null && scanResult.hasDescription()) ? scanResult.toString() : (scanType.getRegex() != null) ? scannedValue.replaceAll(scanType.getRegex(), scanType.getRegexReplace()).replaceAll("\\s+,", ",") : scannedValue;
            // Splits on LF or CRLF, so text from either line ending gives the same lines.
            String[] lines = displayValue.split("\\r?\\n");
            String[] scannedLines = scannedValue.split("\\r?\\n");

            List<String> displayValues = new ArrayList<>(Arrays.asList(lines));
            List<String> scannedValues = new ArrayList<>(Arrays.asList(scannedLines));
            // the first line of a multi scan is skipped
            displayValues.remove(0);
            // split always returns at least one element, so these removes never fail; a
            // single-line scan leaves both lists empty and queues nothing.
            scannedValues.remove(0);

            // each scanned line goes with the display line in its place
            for(int i = 0; i < scannedValues.size(); i++) {
                // Lines pair by index, and a missing display line falls back to the scanned line;
                // for example, three scanned lines queue two items after the first is skipped.
                itemQueue.add(scannedValues.get(i), i < displayValues.size() ? displayValues.get(i) : scannedValues.get(i));
            }
        }else {
            if (scannedValue.contains("\n")) {
                // A single scan is flattened to one line before its display text is built, so the
                // queue key never holds a newline.
                scannedValue = scannedValue.replaceAll("\n", "");
            }

            String displayValue = (scanResult != null && scanResult.hasDescription()) ? scanResult.toString() : (scanType.getRegex() != null) ? scannedValue.replaceAll(scanType.getRegex(), scanType.getRegexReplace()).replaceAll("\\s+,", ",") : scannedValue;
            itemQueue.add(scannedValue, displayValue);
        }
    }

    private void send(final BaseActivity activity, final String scannedValue) throws ScanAppException {
        send(activity, scannedValue, null, null);
    }

    /**
     * Checks the network before the configuration, so an offline device gets the no-connection
     * error even without a configuration; a null listener is replaced by a default that reports
     * through handleResponse.
     */
    public void send(final BaseActivity activity, final String scannedValue, Response.Listener<String> listener, Response.ErrorListener errorListener) throws ScanAppException {
        if(Util.isNetworkAvailable(context)){
            if(configManager.hasConfig()) {
                String url = configManager.getUrl();

                if(listener == null) {
                    listener = new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The scanned value is shown as a toast only when it is not JSON and
                            // the reply contains "OK"; every reply still goes to handleResponse.
                            if(response.contains("OK")) {
                                if(!Util.isJSON(scannedValue)) {
                                    activity.displayMessage(scannedValue, Toast.LENGTH_SHORT);
                                }
                            }
                            handleResponse(activity, response, scannedValue);
                            Log.d("test", "response: " + response);
                        }
                    };
                }

                if(errorListener == null) {
                    errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error text (connection message, server body or Volley message)
                            // also goes through handleResponse, so a JSON error body is still
                            // parsed for its code and message.
                            String msg = handleVolleyError(error, activity);
                            handleResponse(activity, msg, scannedValue);
                            Log.d("test", "Error: " + msg);
                        }
                    };
                }
                // Volley calls getHeaders when it sends the request, so the key and checksum are
                // read at that moment.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Authorization", configManager.getKey());
                        // The checksum covers exactly the body that getBody returns.
                        headers.put("X-Checksum", getChecksum(scannedValue));
                        headers.put("X-Device", Util.getUuid());
                        headers.put("X-PM-DEVICE-SERIALNUMBER", Util.getSerial());
                        headers.put("X-PM-DEVICE-UID", Util.getUuid());
                        headers.put("X-Version", Util.getVersion(context));
                        headers.put("X-App", "scan");
                        return headers;
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // The body is the raw scanned value encoded in the platform default
                        // charset, with no form encoding.
                        return scannedValue.getBytes();
                    }
                };
                try {
                    Map<String, String> loggedHeaders = new HashMap<>(stringRequest.getHeaders());
                    // The log copy drops the key so it never reaches the log.
                    loggedHeaders.remove("X-Authorization");
                    Log.d("test", "headers: " + loggedHeaders.toString());
                    Log.d("test", "content: " + new String(stringRequest.getBody()));
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
                // The request runs asynchronously, and Volley delivers the listener callbacks on
                // the main thread.
                requestQueue.add(stringRequest);
            } else {
                throw new ScanAppException(R.string.error_geen_config);
            }
        }else{
            throw new ScanAppException(R.string.error_geen_verbinding);
        }
    }

    private String handleVolleyError(VolleyError volleyError, BaseActivity activity) {
        String msg = volleyError.getMessage();
        // Connection failures, timeouts and unknown hosts map to the no-connection message;
        // otherwise the server's response body is used if present, then the Volley message, then
        // the generic error.
        if (volleyError instanceof NoConnectionError || volleyError instanceof  TimeoutError || (volleyError.getCause() != null && volleyError.getCause() instanceof UnknownHostException)) {
            msg = activity.getString(R.string.error_geen_verbinding);
        } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            msg = new String(volleyError.networkResponse.data);
        } else if (msg == null) {
            msg = activity.getString(R.string.error_unknown);
        }
        return msg;
    }

    public void sendQueue(final BaseActivity activity, final SendQueueCallback callback) throws ScanAppException {
        if(Util.isNetworkAvailable(context)) {
            // All requests are queued at once, and each reply removes only its own value, so items
            // that fail stay queued for the next attempt.
            List<String> queueScannedValues = new ArrayList<>(itemQueue.getScannedValues());
            for (final String value : queueScannedValues) {
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("test", "response: " + response);
                        try {
                            ApiResponse apiResponse = jsonMapper.readValue(response, ApiResponse.class);
                            if (apiResponse.isOk()) {
                                handleApiOk(activity, apiResponse);
                                // Removal happens only on an ok reply; a non-ok or unparsable
                                // reply leaves the value queued and goes to callback.onError.
                                itemQueue.removeValue(value);
                                callback.onItemSent();
                            } else {
                                String msg = handleApiError(activity, apiResponse);
                                // Crash reporting is used only when Fabric has been initialized.
                                if (io.fabric.sdk.android.Fabric.isInitialized()) {
                                    com.crashlytics.android.Crashlytics.log("Queue item:" + value);
                                    com.crashlytics.android.Crashlytics.logException(new Throwable("Error queue item: " + msg));
                                }
                                callback.onError(msg);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onError(response);
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String responseError = handleVolleyError(error, activity);
                        if (io.fabric.sdk.android.Fabric.isInitialized()) {
                            com.crashlytics.android.Crashlytics.log("Queue item:" + value);
                            com.crashlytics.android.Crashlytics.logException(new Throwable("Error queue item: " + responseError));
                        }
                        callback.onError(responseError);
                    }
                };

                send(activity, value, listener, errorListener);
            }
            // The flag is cleared as soon as the requests are queued, not when replies arrive;
            // isInQueueMode still stays true while any item remains.
            if (scanTypeManager.getSelectedScanType().getName().equals("Send immediately")) {
                inQueueMode = false;
            }
        }else{
            throw new ScanAppException(R.string.error_geen_verbinding);
        }
    }

    private void handleResponse(BaseActivity activity, String response, String originalScannedValue) {
        // Null or blank replies are ignored silently.
        if(response == null || response.trim().equals("")){
            return;
        }
        try {
            ApiResponse apiResponse = jsonMapper.readValue(response, ApiResponse.class);
            if(apiResponse.isOk()) {
                handleApiOk(activity, apiResponse);
            } else if(apiResponse.isError()){
                String msg = handleApiError(activity, apiResponse);
                if (io.fabric.sdk.android.Fabric.isInitialized()) {
                    com.crashlytics.android.Crashlytics.log("Item:" + originalScannedValue);
                    com.crashlytics.android.Crashlytics.logException(new Throwable("Error item: " + msg));
                }
                activity.displayError(msg);
            }
        } catch (IOException e) {
            //not json from api
            if (io.fabric.sdk.android.Fabric.isInitialized()) {
                com.crashlytics.android.Crashlytics.log("Item:" + originalScannedValue);
                com.crashlytics.android.Crashlytics.logException(new Throwable("Error item: " + response));
            }
            activity.displayError(response);
        }
    }

    private void handleApiOk(BaseActivity activity, ApiResponse apiResponse) {
        String action = apiResponse.getAction();
        if (action != null) {
                // "beep" has no handling here, and other actions are ignored.
                switch (action) {
                    case "beep":
                        break;
                    case "show_message":
                        activity.displayMessage(apiResponse.getMessage());
                        break;
                }
        }
        String key = apiResponse.getActivationKey();
        // The server can hand out a new key; it is stored only when it is non-empty and differs
        // from the current one.
        if (key != null && !key.isEmpty()) {
            if (!configManager.getKey().equals(key)) {
                configManager.setKey(key);
            }
        }
    }

    private String handleApiError (BaseActivity activity, ApiResponse apiResponse) {
        String msg;
        // a code that names no string of the app falls back to the message
        int codeId = apiResponse.getCode() != null ? activity.getResources().getIdentifier(apiResponse.getCode().toLowerCase(), "string", activity.getPackageName()) : 0;
        // The code is lowercased to a resource name, so "ERROR_GEEN_CONFIG" resolves to
        // R.string.error_geen_config and shows that string.
        if(codeId != 0) {
            msg = activity.getString(codeId);
        } else if (apiResponse.getMessage() != null){
            msg = apiResponse.getMessage();
        } else {
            msg = activity.getString(R.string.error_unknown);
        }
        return msg;
    }

    public String getLastInQueue() {
        return itemQueue.getLastInQueue();
    }

    public int getTotalInQueue() {
        return itemQueue.getTotal();
    }

    public boolean isInQueueMode() {
        // Returns true while items are waiting or the flag is set, so emptying the queue alone
        // does not end queue mode.
        return itemQueue.getTotal() > 0 || inQueueMode;
    }

    public void clearQueue() {
        itemQueue.clear();
        // When offline the flag is left as it was, so "Send immediately" scans keep queuing after
        // a clear.
        if(Util.isNetworkAvailable(context)) {
            if(scanTypeManager.getSelectedScanType().getName().equals("Send immediately")) {
                inQueueMode = false;
            }
        }
    }

    public ItemQueue getScannedItemQueue() {
        return itemQueue;
    }

    public void setSelectedScanType(String scanType) {
        scanTypeManager.setSelectedScanType(scanType);
        String action = scanTypeManager.getSelectedScanType().getAction();
        // Selecting an add_to_queue type turns queue mode on, and any other type turns it off;
        // isInQueueMode still reports true while items remain.
        inQueueMode = action != null && action.equals("add_to_queue");
    }

    public List<ScanType> getScanTypes() {
        return scanTypeManager.getScanTypes();
    }

    public int getSelectedScanTypeIndex() {
        // Returns -1 when the selected type is not in the list.
        return scanTypeManager.getScanTypes().indexOf(scanTypeManager.getSelectedScanType());
    }

    /**
     * MD5 of today's yyyyMMdd date in the device's time zone, then the content, then the same date
     * again, written as 32 lowercase hex characters; returns "" if MD5 is unavailable.
     */
    private String getChecksum(String content) {
        String checksum = "";
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String toHash = date + content + date;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(toHash.getBytes());
            byte[] bytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for(byte b : bytes){
                // Masking with 0xff keeps the byte unsigned, so -1 becomes "ff" and 10 becomes
                // "0a".
                sb.append(String.format("%02x", b&0xff));
            }
            checksum = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("test", e.getMessage());
        }
        return checksum;
    }

    /**
     * Called once per item reply: onItemSent for each success and onError for each failure, so a
     * queue of n items gives n calls in total.
     */
    public interface SendQueueCallback {
        void onItemSent();
        void onError(String errorMsg);
    }
}
