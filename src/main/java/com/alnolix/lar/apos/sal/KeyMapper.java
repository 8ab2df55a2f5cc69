package com.alnolix.lar.apos.sal;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.util.Map;

/** The key mapper of the APOS device: finds the USDK pinpad of the KAP that holds a key. */
public class KeyMapper extends KeyMapperCommon {

    private static final String DEVICE_NAME = "IPP";

    public KeyMapper(Map<String, Object> parameters) {
        super(parameters);
    }

    /**
     * The pinpad of the KAP holding the key of this slot, technology (PIN, data, secure) and mode,
     * with its key system; null when the map has no such key.
     */
    public UPinpad pinpad(int slot, int techno, int mode) {
        if (key(slot, techno, mode) < 0) return null;
        int region = mRegionId;
        int kap = mKAPId;
        if (mMap != null) {
            KeyLocation location = mMap.get(new KeyInformation(slot, techno == TYPE_SECURE ? TYPE_DATA : techno, mode));
            region = location.region;
            kap = location.kap;
        }
        return DeviceHelper.me().getPinpad(new KAPId(region, kap), modeToKS(mode), DEVICE_NAME);
    }
}
