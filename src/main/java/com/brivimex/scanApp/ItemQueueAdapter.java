/*
 * Binds an ItemQueue to a list, one row per queued scan showing its text and a delete button.
 * Deleting asks for confirmation through the host BaseActivity's displayPrompt, then removes the
 * item from the shared queue and refreshes the list. When the host is ScannedItemsActivity and the
 * queue has become empty, the adapter shows that screen's placeholder and closes it.
 */
package com.brivimex.scanApp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivimex.scanApp.domain.ItemQueue;
import com.brivimex.scanApp.domain.model.ScanQueueItem;

public class ItemQueueAdapter extends BaseAdapter implements ListAdapter{
	
	private ItemQueue itemqueue;
	private BaseActivity activity;
	
	public ItemQueueAdapter(BaseActivity activity, ItemQueue itemqueue){
		this.activity = activity;
		this.itemqueue = itemqueue;
	}

	@Override
	public int getCount() {
		return itemqueue.getTotal();
	}

	@Override
	public Object getItem(int pos) {
		return itemqueue.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so row ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and a new one is inflated only when none is given; the text and
		// listener below are set on every call so a reused row never keeps another position's
		// data.
		View view = convertView;
		if(view==null){
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_item, null);
		}
		TextView listItemText = view.findViewById(R.id.list_item);
		listItemText.setText(itemqueue.get(position).toString());
		
		ImageButton deleteBtn = view.findViewById(R.id.delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// The prompt text is the confirmation title followed by the item's display
		        	// value on a new line.
		        	String title = activity.getString(R.string.msg_bevestig_verwijder_item);
		        	String msg =  itemqueue.get(position).getDisplayValue();
		        	String ja = activity.getString(R.string.text_ja);
		        	String nee = activity.getString(R.string.text_nee);

					activity.displayPrompt(title + "\n" + msg, ja, nee, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The item is looked up by position only when the user confirms.
							ScanQueueItem item = itemqueue.get(position);
							itemqueue.removeItem(item);
							notifyDataSetChanged();

							if (activity instanceof ScannedItemsActivity &&
									(itemqueue == null || itemqueue.getScannedValues() == null || itemqueue.getScannedValues().size() == 0)) {
								((ScannedItemsActivity) activity).showPlaceholder();
								activity.finish();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		        	
		        	
		        	// Runs as soon as the prompt is shown, before the user answers; the confirm
		        	// handler refreshes again after removing.
		        	notifyDataSetChanged();
		        }
		    });
		
		return view;
	}
}
