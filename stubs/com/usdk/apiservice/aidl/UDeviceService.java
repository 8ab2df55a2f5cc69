package com.usdk.apiservice.aidl;

import android.os.Binder;

import com.usdk.apiservice.aidl.cardreader.UCardReader;
import com.usdk.apiservice.aidl.device.DeviceInfo;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the USDK device service of one APOS device, handed to the app as the service's
 * binder: its KAPs and keys, device info, param files, keypad, card reader and EMV kernel. The
 * host sets the device up through the methods that are not part of the service.
 */
public class UDeviceService extends Binder {

    public static final String ACTION = "com.usdk.apiservice";

    private final List<KAPId> kaps = new ArrayList<>();
    private final Map<KAPId, UPinpad.Keys> keys = new HashMap<>();
    private final Map<String, Properties> paramFiles = new HashMap<>();
    private final Map<String, String> modules = new HashMap<>();
    private final BlockingQueue<Integer> keypad = new LinkedBlockingQueue<>();
    private final UCardReader reader = new UCardReader();
    private final UEMV emv = new UEMV(reader);
    private final UDeviceManager deviceManager;

    public UDeviceService(String model, String serialNo, String firmware, int mode) {
        deviceManager = new UDeviceManager(kaps, new DeviceInfo(model, serialNo, firmware, mode), modules);
        modules.put("EMVKernel", "EMV 4.3 1.0.0");
    }

    /** The keys of a KAP, made on first use; the KAP joins the app's KAP list. */
    public UPinpad.Keys kap(KAPId kap) {
        if (!kaps.contains(kap)) kaps.add(kap);
        return keys.computeIfAbsent(kap, k -> new UPinpad.Keys());
    }

    public void putParamFile(String owner, String name, Properties entries) {
        paramFiles.put(owner + "/" + name, entries);
    }

    /** Keys pressed on the keypad: digits, UPinpad.KEY_ENTER, UPinpad.KEY_CANCEL. */
    public void press(int... pressed) {
        for (int key : pressed) keypad.add(key);
    }

    public BlockingQueue<Integer> getKeypad() {
        return keypad;
    }

    public UDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public UParamFile getParamFile(String owner, String name) {
        return new UParamFile(paramFiles.get(owner + "/" + name));
    }

    public UPinpad getPinpad(KAPId kap, int keySystem, String deviceName) {
        return new UPinpad(keys.computeIfAbsent(kap, k -> new UPinpad.Keys()), keySystem, keypad, reader);
    }

    public UCardReader getCardReader() {
        return reader;
    }

    public UEMV getEMV() {
        return emv;
    }
}
