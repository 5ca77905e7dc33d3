/*
 * Pairs a raw scanned value with the text shown for it. toString returns the display text, so a
 * list adapter that renders items by toString shows that text.
 */
package com.brivimex.scanApp.domain.model;

// a scanned value waiting in the queue, with the text that the queue shows for it
public class ScanQueueItem {

    private final String scannedValue;
    private final String displayValue;

    public ScanQueueItem(String scannedValue, String displayValue) {
        this.scannedValue = scannedValue;
        this.displayValue = displayValue;
    }

    public String getScannedValue() {
        return scannedValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public String toString() {
        return displayValue;
    }
}
