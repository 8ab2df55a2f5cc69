package com.usdk.apiservice.aidl.data;

/** Stand-in for the USDK int holder: an out parameter. */
public class IntValue {

    private int data;

    public IntValue(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
