package com.alnolix.lar.apos.sal;

import android.os.RemoteException;

import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

/** Secure mode under the pinpad's secure working key. */
public final class MKSKSecure extends SecureMode {

    /** The secure working key's id when the key map names none (KeyMapperCommon's default). */
    private static final int SECURE_WORKING_KEY = 0;

    private final UPinpad pinpad;

    private MKSKSecure(UPinpad pinpad) {
        this.pinpad = pinpad;
    }

    public static SecureMode build(UPinpad pinpad) {
        return new MKSKSecure(pinpad);
    }

    @Override
    protected byte[] encipher(byte[] block) {
        try {
            return pinpad.calculateDes(SECURE_WORKING_KEY, new DESMode((byte) 0, (byte) 0), null, block);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
