package com.alnolix.lar.bc;

/** Receives the result of a command that finishes later. */
public interface PinpadOutputHandler {

    void onPinpadResult(PinpadOutput output);
}
