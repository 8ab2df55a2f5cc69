package com.usdk.apiservice.aidl.emv;

/** Stand-in for the USDK offline PIN result handed to the EMV kernel. */
public class OfflinePinVerifyResult {

    private int result;
    private byte sw1;
    private byte sw2;

    public void setSW(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public byte getSW1() {
        return sw1;
    }

    public byte getSW2() {
        return sw2;
    }
}
