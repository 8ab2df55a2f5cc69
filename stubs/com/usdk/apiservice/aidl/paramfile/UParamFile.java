package com.usdk.apiservice.aidl.paramfile;

import android.os.RemoteException;

import java.util.Properties;

/** Stand-in for a USDK param file: named entries, or none when the file does not exist. */
public class UParamFile {

    private final Properties entries;

    public UParamFile(Properties entries) {
        this.entries = entries;
    }

    public boolean isExists() throws RemoteException {
        return entries != null;
    }

    public String getString(String key, String defaultValue) throws RemoteException {
        return entries == null ? defaultValue : entries.getProperty(key, defaultValue);
    }
}
