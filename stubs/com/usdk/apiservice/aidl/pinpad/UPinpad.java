/*
 * Keys are looked up by id in the shared Keys maps: master/session calls use the 3DES map, and
 * DUKPT calls use the DUKPT map, whose KSN arrays are counted up in place. A missing key sets
 * lastError to 0x3A in loadEncKey, calculateDes and encryptMagTrack. Every cipher goes through
 * tdes, which builds a 24-byte key whose last 8 bytes repeat its first 8, with no padding and a
 * zero IV for CBC. PIN entry runs on its own thread that takes key codes from the keypad queue:
 * cancelPinEntry interrupts it, a timeout with no key reports error 0xff01, and ENTER with no
 * digits confirms a bypass only when pinLimit lists 0. An offline PIN stays as clear digits until
 * verifyOfflinePin hands it to the card reader and takes a first status byte of 0x90 as success.
 */
package com.usdk.apiservice.aidl.pinpad;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.aidl.cardreader.UCardReader;
import com.usdk.apiservice.aidl.data.IntValue;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the USDK pinpad of one KAP and key system (0 master/session 3DES, 1 DUKPT): its
 * keys really encipher, and PIN entry reads the device's keypad (digits, ENTER, CANCEL).
 */
public class UPinpad {

    public static final int KEY_ENTER = '\r';
    public static final int KEY_CANCEL = 0x1B;

    /** The keys of one KAP: 3DES keys by id, DUKPT keys by id with their KSN. */
    public static class Keys {
        final Map<Integer, byte[]> tdes = new HashMap<>();
        final Map<Integer, byte[][]> dukpt = new HashMap<>();

        public void putKey(int id, byte[] key) {
            tdes.put(id, key.clone());
        }

        public void putDukptKey(int id, byte[] ipek, byte[] ksn) {
            dukpt.put(id, new byte[][] {ipek.clone(), ksn.clone()});
        }
    }

    private final Keys keys;
    private final boolean isDukpt;
    private final BlockingQueue<Integer> keypad;
    private final UCardReader reader;
    private int lastError;
    private Thread entry;
    private String offlinePin = "";

    public UPinpad(Keys keys, int keySystem, BlockingQueue<Integer> keypad, UCardReader reader) {
        this.keys = keys;
        this.isDukpt = keySystem == 1;
        this.keypad = keypad;
        this.reader = reader;
    }

    public boolean open() throws RemoteException {
        return true;
    }

    public boolean close() throws RemoteException {
        return true;
    }

    /** 1: the KAP is in work mode. */
    public boolean getKapMode(IntValue mode) throws RemoteException {
        mode.setData(1);
        return true;
    }

    public int getLastError() throws RemoteException {
        return lastError;
    }

    public boolean setKeyAlgorithm(char algorithm) throws RemoteException {
        return algorithm == 'T';
    }

    public boolean setPinEntryExtraConfig(Bundle config) throws RemoteException {
        return config != null;
    }

    public boolean isKeyExist(int id) throws RemoteException {
        return isDukpt ? keys.dukpt.containsKey(id) : keys.tdes.containsKey(id);
    }

    /** Deciphers a working key under the master key mkId and keeps it as wkId. */
    public boolean loadEncKey(int keyUsage, int mkId, int wkId, byte[] encKey, byte[] checkValue)
            throws RemoteException {
        byte[] master = keys.tdes.get(mkId);
        if (master == null) {
            lastError = 0x3A;
            return false;
        }
        keys.tdes.put(wkId, tdes(master, Cipher.DECRYPT_MODE, false, encKey));
        return true;
    }

    public byte[] calculateDes(int id, DESMode mode, byte[] iv, byte[] data) throws RemoteException {
        byte[] key = keys.tdes.get(id);
        if (key == null) {
            lastError = 0x3A;
            return null;
        }
        return tdes(key, mode.operation == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, mode.chaining == 1, data);
    }

    /** The first 3 bytes of 8 zero bytes enciphered under the key. */
    public byte[] calcKCV(int id) throws RemoteException {
        byte[] key = keys.tdes.get(id);
        return key == null ? null : Arrays.copyOf(tdes(key, Cipher.ENCRYPT_MODE, false, new byte[8]), 3);
    }

    public boolean increaseDukptKsn(int id) throws RemoteException {
        byte[][] dukpt = keys.dukpt.get(id);
        if (dukpt == null) return false;
        byte[] ksn = dukpt[1];
        int counter = ((ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF)) + 1;
        ksn[7] = (byte) (ksn[7] & 0xE0 | (counter >> 16) & 0x1F);
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return true;
    }

    public byte[] getDukptCurKsn(int id) throws RemoteException {
        byte[][] dukpt = keys.dukpt.get(id);
        return dukpt == null ? null : dukpt[1].clone();
    }

    /** Enciphers data (0 ECB, 1 CBC) under the data variant of the current DUKPT key. */
    public byte[] encryptMagTrack(int mode, int id, byte[] data) throws RemoteException {
        byte[][] dukpt = keys.dukpt.get(id);
        if (dukpt == null || data.length % 8 != 0) {
            lastError = 0x3A;
            return null;
        }
        return tdes(variant(transactionKey(dukpt[0], dukpt[1]), 5), Cipher.ENCRYPT_MODE, mode == 1, data);
    }

    /**
     * Reads the PIN from the keypad and gives an ISO 9564 format 0 block enciphered under the key
     * (the PIN variant of the next DUKPT key for DUKPT), or onConfirm(null, true) when bypassed.
     */
    public void startPinEntry(int id, Bundle bundle, OnPinEntryListener listener) throws RemoteException {
        byte[] panBlock = bundle.getByteArray("panBlock");
        entry(bundle, listener, pin -> {
            byte[] clear = BytesUtil.hexString2Bytes(String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF".substring(pin.length() + 2));
            String pan = BytesUtil.bytes2HexString(panBlock);
            byte[] panField = BytesUtil.hexString2Bytes("0000" + pan.substring(3, 15));
            for (int i = 0; i < 8; i++) clear[i] ^= panField[i];
            byte[] key;
            if (isDukpt) {
                increaseDukptKsn(id);
                byte[][] dukpt = keys.dukpt.get(id);
                key = variant(transactionKey(dukpt[0], dukpt[1]), 7);
            } else {
                key = keys.tdes.get(id);
            }
            return tdes(key, Cipher.ENCRYPT_MODE, false, clear);
        });
    }

    /** Reads an offline PIN from the keypad and keeps it for verifyOfflinePin. */
    public void startOfflinePinEntry(Bundle bundle, OnPinEntryListener listener) throws RemoteException {
        entry(bundle, listener, pin -> {
            offlinePin = pin;
            return null;
        });
    }

    /** Offers the offline PIN entered to the chip card. */
    public boolean verifyOfflinePin(OfflinePinVerify verify, PinPublicKey key, PinVerifyResult result)
            throws RemoteException {
        byte[] sw = reader.verifyOfflinePin(offlinePin);
        boolean verified = sw[0] == (byte) 0x90;
        result.set((byte) (verified ? 0 : 1), sw[0], sw[1]);
        return verified;
    }

    public void cancelPinEntry(int reason) throws RemoteException {
        Thread running = entry;
        if (running != null) running.interrupt();
    }

    private interface Block {
        byte[] of(String pin) throws RemoteException;
    }

    private void entry(Bundle bundle, OnPinEntryListener listener, Block block) {
        int timeout = bundle.getInt("param", 60);
        byte[] limits = bundle.getByteArray("pinLimit");
        entry = new Thread(() -> {
            StringBuilder pin = new StringBuilder();
            try {
                while (true) {
                    Integer key;
                    try {
                        key = keypad.poll(timeout, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        key = KEY_CANCEL; // cancelPinEntry interrupted the entry
                    }
                    if (key == null) {
                        listener.onError(0xff01);
                        return;
                    } else if (key == KEY_CANCEL) {
                        listener.onCancel();
                        return;
                    } else if (key == KEY_ENTER && allowed(limits, pin.length())) {
                        listener.onConfirm(pin.length() == 0 ? null : block.of(pin.toString()), pin.length() == 0);
                        return;
                    } else if (key >= '0' && key <= '9' && allowed(limits, pin.length() + 1)) {
                        pin.append((char) key.intValue());
                        listener.onInput(pin.length(), '*');
                    }
                }
            } catch (RemoteException e) {
                // the listener is gone
            }
        });
        entry.start();
    }

    private static boolean allowed(byte[] limits, int length) {
        int max = 0;
        for (byte limit : limits) {
            if (limit == length) return true;
            max = Math.max(max, limit);
        }
        return length > 0 && length < max;
    }

    private static byte[] tdes(byte[] key, int mode, boolean cbc, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            byte[] k24 = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k24, 16, 8);
            SecretKeySpec spec = new SecretKeySpec(k24, "DESede");
            if (cbc) cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
            else cipher.init(mode, spec);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] des(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key XORed with FF at byte index in each half: 7 PIN variant, 5 data variant. */
    private static byte[] variant(byte[] key, int index) {
        byte[] out = key.clone();
        out[index] ^= (byte) 0xFF;
        out[8 + index] ^= (byte) 0xFF;
        return out;
    }

    /** ANSI X9.24 DUKPT: the key of the KSN's transaction counter, from the initial key. */
    static byte[] transactionKey(byte[] ipek, byte[] ksn) {
        byte[] key = ipek.clone();
        byte[] register = Arrays.copyOfRange(ksn, 2, 10);
        int counter = (register[5] & 0x1F) << 16 | (register[6] & 0xFF) << 8 | (register[7] & 0xFF);
        register[5] &= (byte) 0xE0;
        register[6] = 0;
        register[7] = 0;
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) == 0) continue;
            register[5] |= (byte) (bit >> 16);
            register[6] |= (byte) (bit >> 8);
            register[7] |= (byte) bit;
            byte[] right = halfKey(key, register);
            byte[] masked = key.clone();
            for (int i : new int[] {0, 1, 2, 3, 8, 9, 10, 11}) masked[i] ^= (byte) 0xC0;
            byte[] left = halfKey(masked, register);
            key = Arrays.copyOf(left, 16);
            System.arraycopy(right, 0, key, 8, 8);
        }
        return key;
    }

    private static byte[] halfKey(byte[] key, byte[] register) {
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) block[i] = (byte) (register[i] ^ key[8 + i]);
        block = des(Arrays.copyOf(key, 8), block);
        for (int i = 0; i < 8; i++) block[i] ^= key[8 + i];
        return block;
    }
}
