package com.usdk.apiservice.aidl.emv;

/** Stand-in for the USDK certification authority public key. */
public class CAPublicKey {

    private byte[] rid;
    private byte[] exp;
    private byte[] expDate;
    private byte[] hash;
    private byte hashFlag;
    private byte index;
    private byte[] mod;

    public byte[] getRid() {
        return rid;
    }

    public byte[] getExp() {
        return exp;
    }

    public byte[] getExpDate() {
        return expDate;
    }

    public byte[] getHash() {
        return hash;
    }

    public byte getHashFlag() {
        return hashFlag;
    }

    public byte getIndex() {
        return index;
    }

    public byte[] getMod() {
        return mod;
    }
}
