/*
 * Main scanning screen: the camera view decodes QR and Code 39 barcodes continuously and hands
 * each accepted result to the shared ScanResultHandler. A toolbar spinner picks the scan type;
 * switching type while items are queued asks to clear the queue first, and a type named "Off"
 * pauses the camera. A panel below the camera shows the latest queued item and the queue size;
 * setScanType and each scan decide whether it is shown, and in portrait the camera view is
 * re-anchored to make room for it. The handler and config come from AppSingleton and are fetched
 * again in onResume so changes made on other screens are seen.
 */
package com.brivimex.scanApp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.brivimex.scanApp.domain.AppSingleton;
import com.brivimex.scanApp.domain.ConfigManager;
import com.brivimex.scanApp.domain.ScanAppException;
import com.brivimex.scanApp.domain.ScanResultHandler;
import com.brivimex.scanApp.domain.model.ScanType;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity{

    /**
     * Request code for the camera and storage permission request; onRequestPermissionsResult only
     * reacts to results carrying this value.
     */
    private static final int REQUESTPERMISSIONSCODE = 7 ;
    private DecoratedBarcodeView barcodeView;
	private BeepManager beepManager;
	private ConfigManager configManager;
	private ScanResultHandler scanResultHandler;
	/**
	 * Time in milliseconds of the last accepted scan; starting at 0 means the first scan always
	 * passes the interval check.
	 */
	private long lastTimeStamp;
	/**
	 * Minimum gap in milliseconds between two accepted scans, so a barcode held in front of the
	 * camera is not taken again on every decoded frame.
	 */
	private static final int scanInterval = 3000;
	private TextView itemPreviewView, itemTotalView;
	private Button btnWatchQueue;
    private Spinner scanTypeSpinner;

    /**
     * Clears the status text shown over the camera; posted with a delay after each accepted scan.
     */
    private Runnable clearStatusTask = new Runnable() {
        @Override
        public void run() {
            barcodeView.setStatusText("");
        }
    };

	private BarcodeCallback barcodeCallback = new BarcodeCallback() {
		
	    @Override
	    public void barcodeResult(BarcodeResult result) {
	        // Empty or missing decoded text is ignored before it can reset the scan timer.
	        if(result.getText() == null || result.getText().equals("")) {
	            return;
	        }

            long now = System.currentTimeMillis();
            // With the last accepted scan at 10000 ms, a result at 12500 ms is dropped (2500 <
            // 3000) and one at 13000 ms is accepted and becomes the new reference.
            if (now - lastTimeStamp < scanInterval) {
                return;
            }
            lastTimeStamp = now;

            // Removing the pending clear first means each accepted scan restarts the 4 second
            // countdown instead of an earlier scan clearing the text early.
            barcodeView.removeCallbacks(clearStatusTask);
            barcodeView.postDelayed(clearStatusTask, 4000);

            beepManager.setBeepEnabled(true);
            beepManager.setVibrateEnabled(true);
            beepManager.playBeepSoundAndVibrate();

            Log.d("test", "gescand resultaat: " + result.getText());

			try {
				// A ScanAppException is shown through its message resource id, and the queue view
				// below is still refreshed afterwards.
				scanResultHandler.handle(MainActivity.this, result.getText());
			} catch (ScanAppException e) {

				displayError(e.getMessageId());
			}
			// In queue mode the preview and total are refreshed after every accepted scan and the
			// panel is brought in if it was hidden.
			if(scanResultHandler.isInQueueMode()){
        		updateQueueView();
        		if(!isRequestViewVisible()){
        			showRequestQueueView();
        		}
        	}
	    }

	    @Override
	    public void possibleResultPoints(List<ResultPoint> resultPoints) {
	    }
	};

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The toast only reports the current state; the permission request runs asynchronously and
        // setup below continues without waiting for the answer.
        if(checkingPermissionIsEnabledOrNot()) {

            Toast.makeText(MainActivity.this, "All Permissions Granted Successfully", Toast.LENGTH_LONG).show();
        } else {

            requestPermissions();
        }

        configManager = AppSingleton.getInstance(this).getConfigManager();
	    scanResultHandler = AppSingleton.getInstance(this).getScanResultHandler();
        beepManager = new BeepManager(this);

        barcodeView = findViewById(R.id.barcode_scanner);
        // decodeContinuous calls barcodeCallback for every decoded result, which is why the
        // callback does its own debouncing.
        barcodeView.decodeContinuous(barcodeCallback);

        itemPreviewView = findViewById(R.id.scanned_item_preview);
        itemTotalView = findViewById(R.id.scanned_item_total);
        btnWatchQueue = findViewById(R.id.button_wachtrij_bekijken);

        // The status text view is moved to the top centre of the camera frame.
        View statusView = barcodeView.getStatusView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER;
        statusView.setLayoutParams(lp);

        List<BarcodeFormat> barcodeFormatList = new ArrayList<>();
        barcodeFormatList.add(BarcodeFormat.QR_CODE);
        barcodeFormatList.add(BarcodeFormat.CODE_39);
        // Restricting the decoder to these two formats means other barcode types are never
        // reported.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(barcodeFormatList));

        // Fills the preview and total once at startup, before any scan.
        updateQueueView();

        // toon melding indien geen config ingevoerd
        if(!configManager.hasConfig()){
			displayError(R.string.error_geen_config);
        }
    }

    private void requestPermissions() {

        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUESTPERMISSIONSCODE);
    }

    private boolean checkingPermissionIsEnabledOrNot() {

        // Both permissions must be granted for this to return true; a single missing one triggers
        // a new request.
        int CameraPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int ReadExternalStoragePermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        return CameraPermissionResult == PackageManager.PERMISSION_GRANTED && ReadExternalStoragePermissionResult == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUESTPERMISSIONSCODE) {

            if (grantResults.length> 0) {

                // Results follow the order of the request array: index 0 is the camera and index 1
                // is external storage.
                boolean CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean ReadExternalStoragePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                if (CameraPermission && ReadExternalStoragePermission) {

                    Toast.makeText(MainActivity.this, "Permission Granted", Toast.LENGTH_LONG).show();
                } else {
                    Log.d("test", Boolean.toString(CameraPermission) + " - " + Boolean.toString(ReadExternalStoragePermission));
                    Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.spinner);
        // The spinner is the action view of the menu item, so it only exists once the menu is
        // created; until then scanTypeSpinner is null.
        scanTypeSpinner = (Spinner) MenuItemCompat.getActionView(item);

        final ArrayAdapter<ScanType> adapter = new ArrayAdapter<ScanType>(this, R.layout.spinner_item, scanResultHandler.getScanTypes());
        adapter.setDropDownViewResource(R.layout.spinner_item);
        scanTypeSpinner.setAdapter(adapter);
        scanTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

                // Only a change to a different type while the queue holds items needs
                // confirmation, because accepting clears the queue.
                if (position != scanResultHandler.getSelectedScanTypeIndex() && scanResultHandler.getTotalInQueue() > 0) {
                    String title = getString(R.string.text_switch_type_with_queue);
                    String ja = getString(R.string.text_ja);
                    String nee = getString(R.string.text_nee);

                    displayPrompt(title, ja, nee, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scanResultHandler.clearQueue();
                            setScanType(position);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining puts the spinner back on the current type; that selection
                            // fires this listener again with a matching position, which takes the
                            // else branch and reapplies the current type.
                            scanTypeSpinner.setSelection(scanResultHandler.getSelectedScanTypeIndex());
                        }
                    });
                } else {
                    setScanType(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        scanTypeSpinner.setPopupBackgroundResource(android.R.color.white);
        // Selecting the stored index fires onItemSelected, which applies the scan type and resumes
        // or pauses the camera.
        scanTypeSpinner.setSelection(scanResultHandler.getSelectedScanTypeIndex());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.menu_config) {
            Intent intent = new Intent(this, ConfigActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
		// Fetched again because another screen may have changed the config or queue while this one
		// was hidden.
		configManager = AppSingleton.getInstance(this).getConfigManager();
		scanResultHandler = AppSingleton.getInstance(this).getScanResultHandler();
        if(scanResultHandler.isInQueueMode()){
        	updateQueueView();
        }
        // The camera is resumed only through setScanType; on first start the spinner is still null
        // here and the menu's initial selection applies the type later.
        setScanType();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// View widths are known only after layout, so the preview's minimum width is set here: a
		// total label of 120 px and a button of 200 px give at least 320 px.
		itemPreviewView.setMinWidth(itemTotalView.getWidth() + btnWatchQueue.getWidth());
	}

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    private void setScanType() {

        if (scanTypeSpinner != null) {
            // An ArrayAdapter's item id equals its position, so the id doubles as the spinner
            // position.
            int scanTypePosition = (int) scanTypeSpinner.getSelectedItemId();
            setScanType(scanTypePosition);
        }
    }

    private void setScanType(int scanTypePosition) {
        // Needs scanTypeSpinner, which is set once onCreateOptionsMenu has run.
        ScanType selectedScanType = (ScanType) scanTypeSpinner.getItemAtPosition(scanTypePosition);
        scanResultHandler.setSelectedScanType(selectedScanType.getName());

        Log.d("test", "scan type selected: " + selectedScanType.getName());

        // The panel is hidden only when not in queue mode and the queue is empty; in queue mode it
        // is always shown, and outside it stays visible while items remain.
        if (scanResultHandler.isInQueueMode()) {
            showRequestQueueView();
        } else {
            if (scanResultHandler.getTotalInQueue() == 0) {
                hideRequestQueueView();
            } else {
                showRequestQueueView();
            }
        }
        updateQueueView();

        // A type named "Off" in any letter case stops the camera; every other type resumes it.
        if(selectedScanType.getName().equalsIgnoreCase("Off"))
        {
            barcodeView.pause();
        }
        else
        {
            barcodeView.resume();
        }
    }

    public void onButtonClicked(View v){

        if (v.getId() == R.id.button_wachtrij_bekijken) {

            Intent intent = new Intent(this, ScannedItemsActivity.class);
            startActivity(intent);
        }
    }

    private boolean isRequestViewVisible() {
    	// Reads the panel's visibility directly, so the answer always matches what is on screen.
    	View requestQueueView = findViewById(R.id.request_queue_view);
    	return requestQueueView.getVisibility() == View.VISIBLE;
    }

    private void showRequestQueueView() {
    	View requestQueueView = findViewById(R.id.request_queue_view);
    	// Returning early avoids replaying the fade and restarting the camera when the panel is
    	// already visible.
    	if (requestQueueView.getVisibility() == View.VISIBLE) {
            return;
        }
    	requestQueueView.setVisibility(View.VISIBLE);
		requestQueueView.setAlpha(0);
		requestQueueView.animate().alpha(1.0f);

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)barcodeView.getLayoutParams();
			// In portrait the camera view stops being pinned to the parent's bottom so the panel
			// has room below it; landscape layout is left unchanged.
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			barcodeView.setLayoutParams(rl);
		}

		// Pausing and resuming restarts the camera preview after its layout has changed.
		barcodeView.pause();
		barcodeView.resume();
    }
    
    private void hideRequestQueueView() {
    	View requestQueueView = findViewById(R.id.request_queue_view);
    	if (requestQueueView.getVisibility() == View.GONE) {
            return;
        }
    	requestQueueView.setVisibility(View.GONE);

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)barcodeView.getLayoutParams();
			// Restores the bottom anchoring so the camera fills the space the panel used.
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			barcodeView.setLayoutParams(rl);
		}

		barcodeView.pause();
		barcodeView.resume();
	}
    
    private void updateQueueView() {
    	// Both texts fade in from partial transparency so each change is noticeable; the total
    	// reads as the count, a space and the localized label, for example "3 " plus that label.
    	itemPreviewView.setText(scanResultHandler.getLastInQueue());
    	itemPreviewView.setAlpha(0.3f);
    	itemPreviewView.animate().alpha(1.0f);
		itemTotalView.setText(scanResultHandler.getTotalInQueue() + " " + this.getString(R.string.text_totaal_in_wachtrij));
		itemTotalView.setAlpha(0.1f);
		itemTotalView.animate().alpha(1.0f);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera view gets each key first; the activity's default handling runs only when it
        // does not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
