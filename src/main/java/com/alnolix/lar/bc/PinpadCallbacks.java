package com.alnolix.lar.bc;

/** What the app shows for the pinpad; handed in by the app. */
public interface PinpadCallbacks {

    void onShowMessage(int id, String message);

    /** Shows the PIN entry with digits typed so far; non-zero stops the entry. */
    int onShowPinEntry(String message, long amount, int digits);

    void onAbort();
}
