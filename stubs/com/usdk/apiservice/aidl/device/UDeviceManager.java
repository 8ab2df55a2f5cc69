package com.usdk.apiservice.aidl.device;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the USDK device manager: the device's KAPs, its info and its module versions. */
public class UDeviceManager {

    private final List<KAPId> kaps;
    private final DeviceInfo info;
    private final Map<String, String> modules;

    public UDeviceManager(List<KAPId> kaps, DeviceInfo info, Map<String, String> modules) {
        this.kaps = kaps;
        this.info = info;
        this.modules = modules;
    }

    public List<KAPId> getAppKapIdList() throws RemoteException {
        return new ArrayList<>(kaps);
    }

    public DeviceInfo getDeviceInfo() throws RemoteException {
        return info;
    }

    /** Each module asked for, by name, with its version. */
    public Bundle getSystemModulesVersion(List<String> names) throws RemoteException {
        Bundle versions = new Bundle();
        for (String name : names) {
            if (modules.containsKey(name)) versions.putString(name, modules.get(name));
        }
        return versions;
    }
}
