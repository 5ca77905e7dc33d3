package com.brivimex.scanApp.domain;

/**
 * Carries a string resource id for the message shown to the user instead of a text message.
 */
public class ScanAppException extends Exception {

    private int msgId;

    public ScanAppException(int msgId) {
        this.msgId = msgId;
    }

    public int getMessageId() {
        return msgId;
    }
}
