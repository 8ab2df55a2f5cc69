package com.usdk.apiservice.aidl.pinpad;

/** Stand-in for the USDK DES mode: the operation (0 encrypt, 1 decrypt) and chaining (0 ECB, 1 CBC). */
public class DESMode {

    public final byte operation;
    public final byte chaining;

    public DESMode(byte operation, byte chaining) {
        this.operation = operation;
        this.chaining = chaining;
    }
}
