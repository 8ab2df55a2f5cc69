package com.usdk.apiservice.aidl.pinpad;

import android.os.RemoteException;

/** Stand-in for the USDK PIN entry listener. */
public interface OnPinEntryListener {

    void onInput(int len, int key) throws RemoteException;

    void onConfirm(byte[] pinBlock, boolean isNoPin) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int error) throws RemoteException;

    /** Base for listeners implemented in the app. */
    abstract class Stub implements OnPinEntryListener {
    }
}
