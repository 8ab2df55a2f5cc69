package com.usdk.apiservice.aidl.pinpad;

/** Stand-in for the USDK offline PIN verification result: the card's status words. */
public class PinVerifyResult {

    private byte apduRet;
    private byte sw1;
    private byte sw2;

    public void set(byte apduRet, byte sw1, byte sw2) {
        this.apduRet = apduRet;
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public byte getAPDURet() {
        return apduRet;
    }

    public byte getSW1() {
        return sw1;
    }

    public byte getSW2() {
        return sw2;
    }
}
