/*
 * Keeps the queue of scanned values that are waiting to be sent, held in memory as a list and on
 * disk in two SharedPreferences files. One file maps each scanned value to its display text, and
 * the other maps it to a place number. The constructor rebuilds the list from disk sorted by
 * place, and add, remove and clear keep the list and both files in step. Scanned values are the
 * keys, so a value appears in the queue at most once.
 */
package com.brivimex.scanApp.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivimex.scanApp.domain.model.ScanQueueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ItemQueue {

    private static final String SHARED_PREF_ITEM_QUEUE = "ItemQueue";
    private static final String SHARED_PREF_ITEM_QUEUE_ORDER = "ItemQueueOrder";
    private final SharedPreferences queuePrefs;
    // the place of each scanned value in the queue, as the stored map has no order
    private final SharedPreferences orderPrefs;
    /**
     * The list order is the queue order; the last element always holds the highest place.
     */
    private List<ScanQueueItem> itemList = new ArrayList<>();

    public ItemQueue(Context context) {
        queuePrefs = context.getSharedPreferences(SHARED_PREF_ITEM_QUEUE, Context.MODE_PRIVATE);
        orderPrefs = context.getSharedPreferences(SHARED_PREF_ITEM_QUEUE_ORDER, Context.MODE_PRIVATE);
        loadSavedQueueList();
    }

    private void loadSavedQueueList(){
        Map<String,?> values = queuePrefs.getAll();
        itemList.clear();
        for(Map.Entry<String,?> v : values.entrySet()){
            // Descriptions are stored as strings, so toString returns them as written.
            itemList.add(new ScanQueueItem(v.getKey(), v.getValue().toString()));
        }
        // Sorting by stored place restores insertion order whatever order getAll returns, e.g.
        // places 0, 1, 2 load as A, B, C; a value with no stored place sorts as 0.
        Collections.sort(itemList, new Comparator<ScanQueueItem>() {
            @Override
            public int compare(ScanQueueItem a, ScanQueueItem b) {
                return Long.compare(orderPrefs.getLong(a.getScannedValue(), 0), orderPrefs.getLong(b.getScannedValue(), 0));
            }
        });
    }

    public void add(String scannedValue, String description) {
        // Computed before any duplicate is removed: the new place is one more than the last item's
        // place (last at 4 gives 5), or 0 for an empty list. Re-adding the current last item still
        // moves it to last+1.
        long place = itemList.isEmpty() ? 0 : orderPrefs.getLong(itemList.get(itemList.size() - 1).getScannedValue(), 0) + 1;
        // Re-adding an existing value moves it to the end and replaces its description.
        ScanQueueItem item = get(scannedValue);
        if(item != null) {
            itemList.remove(item);
        }
        item = new ScanQueueItem(scannedValue, description);
        itemList.add(item);
        SharedPreferences.Editor editor = queuePrefs.edit();
        editor.putString(scannedValue, description);
        editor.apply();
        orderPrefs.edit().putLong(scannedValue, place).apply();
    }

    public void add() {
    }

    public ScanQueueItem get(String scannedValue) {
        for(ScanQueueItem item : itemList) {
            if(item.getScannedValue().equals(scannedValue)) {
                return item;
            }
        }
        return null;
    }

    public ScanQueueItem get(int index) {
        // An out-of-range index returns null instead of throwing.
        if(index < itemList.size() && index >= 0){
            return itemList.get(index);
        }
        return null;
    }

    public String getLastInQueue() {
        if(itemList.isEmpty()) {
            // An empty queue gives "" rather than null.
            return "";
        }
        return itemList.get(itemList.size() - 1).getDisplayValue();
    }

    public int getTotal(){
        return itemList.size();
    }

    public void clear(){
        itemList.clear();
        queuePrefs.edit().clear().apply();
        orderPrefs.edit().clear().apply();
    }

    public List<String> getScannedValues(){
        // A new list, so callers can keep iterating while items are removed from the queue.
        List<String> result = new ArrayList<>();
        for(ScanQueueItem item : itemList) {
            result.add(item.getScannedValue());
        }
        return result;
    }

    public void removeValue(String scannedValue){
        ScanQueueItem item = get(scannedValue);
        if(item != null){
            removeItem(item);
        }
    }

    public void removeItem(ScanQueueItem item){
        itemList.remove(item);
        SharedPreferences.Editor editor = queuePrefs.edit();
        editor.remove(item.getScannedValue());
        editor.apply();
        orderPrefs.edit().remove(item.getScannedValue()).apply();
        Log.d("test", "removed from queue: " + item.getScannedValue());
    }
}
