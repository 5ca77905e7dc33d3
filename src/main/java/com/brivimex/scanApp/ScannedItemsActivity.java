/*
 * Lists the queued scans from the shared ScanResultHandler, with buttons to clear or send the
 * queue. With nothing queued it shows a placeholder instead of the list and buttons and creates no
 * adapter, which makes the buttons do nothing. Clearing, sending and deleting the last row through
 * ItemQueueAdapter all close the screen once the queue is empty, returning to the scanner.
 */
package com.brivimex.scanApp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivimex.scanApp.domain.AppSingleton;
import com.brivimex.scanApp.domain.ItemQueue;
import com.brivimex.scanApp.domain.ScanAppException;
import com.brivimex.scanApp.domain.ScanResultHandler;

public class ScannedItemsActivity extends BaseActivity {

	private ListView lvItems;
	private ItemQueueAdapter scannedItemsListAdapter;
	private ScanResultHandler scanResultHandler;
	private TextView tvPlaceholder;
	private LinearLayout llSendDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanned_items);

		scanResultHandler = AppSingleton.getInstance(this).getScanResultHandler();
		lvItems = findViewById(R.id.scanned_item_list);
		tvPlaceholder = findViewById(R.id.tvPlaceholder);
		llSendDelete = findViewById(R.id.llSendDelete);

		ItemQueue queue = scanResultHandler.getScannedItemQueue();
		// A missing queue, a missing value list or zero values all count as empty.
		if (queue == null || queue.getScannedValues() == null || queue.getScannedValues().size() < 1) {
			// geen items, toon placeholder
			showPlaceholder();
		} else {
			scannedItemsListAdapter = new ItemQueueAdapter(this, scanResultHandler.getScannedItemQueue());
			lvItems.setAdapter(scannedItemsListAdapter);
			scannedItemsListAdapter.notifyDataSetChanged();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Protected so ItemQueueAdapter, in the same package, can call it after deleting the last
	 * item.
	 */
	protected void showPlaceholder() {
		llSendDelete.setVisibility(View.GONE);
		lvItems.setVisibility(View.GONE);
		tvPlaceholder.setVisibility(View.VISIBLE);
	}

	public void onButtonClicked(View v){

		// No adapter means the empty placeholder is showing.
		if (scannedItemsListAdapter == null) {
			return;
		}

		switch (v.getId()){

			case R.id.button_clear:{
				if(scanResultHandler.getTotalInQueue() > 0){
					String title = getString(R.string.msg_bevestig_lijst_leegmaken);
					String ja = getString(R.string.text_ja);
					String nee = getString(R.string.text_nee);
					displayPrompt(title, ja, nee, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							scanResultHandler.clearQueue();
							scannedItemsListAdapter.notifyDataSetChanged();

							showPlaceholder();
							finish();
						}
					}, null);
				}
				break;
			}
			case R.id.button_send:{
				scannedItemsListAdapter.notifyDataSetChanged();

				try {
					// Each onItemSent call refreshes the list and closes the screen once the queue
					// has no values left; onError shows the message after the queue error text.
					scanResultHandler.sendQueue(this, new ScanResultHandler.SendQueueCallback() {
						@Override
						public void onItemSent() {
							// update de adapter
							scannedItemsListAdapter.notifyDataSetChanged();

							// als lijst leeg is, toon placeholder en sluit onze activity
							ItemQueue queue = scanResultHandler.getScannedItemQueue();
							if (queue != null && queue.getScannedValues() != null && queue.getScannedValues().size() == 0) {
								showPlaceholder();
								finish();
							}
						}

						@Override
						public void onError(String errorMsg) {
							displayError(getString(R.string.error_queue) + errorMsg);
						}
					});
				} catch (ScanAppException e) {
					// A failure raised before sending starts is shown with the same prefix
					// followed by the exception's message resource.
					displayError(getString(R.string.error_queue) + getString(e.getMessageId()));
				}

				break;
			}
		}
	}
}
