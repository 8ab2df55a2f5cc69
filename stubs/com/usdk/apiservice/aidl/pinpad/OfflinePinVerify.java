package com.usdk.apiservice.aidl.pinpad;

/** Stand-in for the USDK offline PIN verification request. */
public class OfflinePinVerify {

    public final byte type;
    public final int retryTimes;
    public final byte randomMode;
    public final byte[] random;

    public OfflinePinVerify(byte type, int retryTimes, byte randomMode, byte[] random) {
        this.type = type;
        this.retryTimes = retryTimes;
        this.randomMode = randomMode;
        this.random = random;
    }
}
