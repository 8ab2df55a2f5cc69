/*
 * Drives a USDK pinpad service for key setup, data encryption, online and offline PIN entry and
 * offline PIN verification. init must succeed first: it opens the pinpad from the KeyMapper and
 * fixes the key index and key mode that encrypt, ksn, kcv and both PIN entry paths use. Either
 * enableSecure variant installs a SecureMode that encrypt and the secure helpers then apply to
 * data. PIN entry events come back through PinFacade, which updates the caller's data fields and
 * forwards to the caller's listener. abort closes the pinpad and clears it, so init has to run
 * again afterwards.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.USDKDescriber;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.apos.sal.MKSKSecure;
import com.alnolix.lar.apos.sal.RSASecure;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.OfflinePinVerify;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.PinPublicKey;
import com.usdk.apiservice.aidl.pinpad.PinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one open UPinpad at a time; init, enableSecure and abort replace or clear it.
 */
class APOSPinpadController implements Abortable {

    /**
     * Sent as the "param" value in every PIN entry bundle.
     */
    private static final int TIMEOUT = 60;

    private static final Logger LOG = LoggerFactory.getLogger(APOSPinpadController.class);
    private final Map<String, Object> mProperties;
    private final KeyMapper mKeyMapper;
    /**
     * Null until init opens a pinpad, and set back to null by abort.
     */
    private UPinpad pinpad = null;
    /**
     * Key slot used for the next operation: the master key slot after init, or the working key
     * slot once an MKSK working key has been loaded.
     */
    private int index;
    /**
     * Key mode from the last init call; it decides the DUKPT or MKSK branches in encrypt, ksn and
     * kcv.
     */
    private int mode;
    /**
     * Starts with no protection; enableSecure replaces it.
     */
    private SecureMode secure = SecureMode.NOTHING;
    private final Random rand;
    private final Pinpad owner;
    private PinpadCallbacks mCallbacks;
    /**
     * The caller's properties map is written to directly, so the "region" and "kap" defaults
     * filled in here stay visible to the caller.
     */
    APOSPinpadController(final Pinpad owner, final Map<String, Object> properties, final KeyMapper km, final PinpadCallbacks callbacks) {
        mCallbacks = callbacks;
        mProperties = properties;
        mKeyMapper = km;
        this.owner = owner;
        rand = new SecureRandom();
        try {
            // A RemoteException here is only logged, so construction still succeeds without
            // defaults.
            final List<KAPId> kapIdList = DeviceHelper.me().getDeviceManager().getAppKapIdList();
            if (kapIdList.size() > 0) {
                LOG.trace("KAPs available: {}", kapIdList);
                // Only the first KAP in the list gives defaults, and a value already in the map is
                // never overwritten.
                KAPId kap = kapIdList.get(0);
                if (!properties.containsKey("region")) {
                    LOG.trace("Property {} not present, setting default to {}", "region", kap.getRegionId());
                    properties.put("region", kap.getRegionId());
                }
                if (!properties.containsKey("kap")) {
                    LOG.trace("Property {} not present, setting default to {}", "kap", kap.getKapNum());
                    properties.put("kap", kap.getKapNum());
                }
            } else {
                LOG.warn("No KAPs available");
            }
        } catch (RemoteException e) {
            LOG.error("APOSPinpadController: ", e);
        }
    }

    /**
     * The pattern gives day, month, year and then milliseconds with no fixed width, so the length
     * depends on the current time; enableSecure copies only the first nine bytes.
     */
    private static byte[] sequenceNumber() {
        final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyS", Locale.US);
        return sdf.format(new Date()).getBytes();
    }

    /**
     * Builds the allowed PIN lengths list; a leading zero entry is added when bypass is allowed.
     * For example, min 4, max 12 and bypass true give a ten-byte array 0,4,5,...,12.
     */
    private static byte[] range(int min, int max, boolean bypass) {
        int pos = 0;
        byte[] b = new byte[max - min + 1 + (bypass ? 1 : 0)];
        if (bypass) {
            pos++;
            b[0] = 0;
        }
        for (int c = min; c <= max; c++) {
            b[pos++] = (byte) c;
        }
        return b;
    }


    /**
     * Returns 0 on success, 42 when the mode or key cannot be used, 16 when a remote call fails
     * and 11 when the working key is not 16 bytes.
     */
    int init(final int techno, final int slot, final int m, final byte[] workingKey) {

        mode = m;
        LOG.debug("Asking for key [{} {} {}]", slot, techno, mode);

        // DES_MKSK and DES_DUKPT are turned down before any pinpad is touched.
        if (m == KeyMapper.DES_MKSK || m == KeyMapper.DES_DUKPT) {
            LOG.trace("DES is not supported");
            return 42;
        }

        // Closes any pinpad from an earlier init so that only one stays open.
        if (null != pinpad) {
            LOG.info("init: pinpad is not null");
            try {
                LOG.debug("closing previous pinpad {}", pinpad.close());
            } catch (RemoteException e) {
                LOG.error("init (close): ", e);
                return 16;
            }
        }

        // The KeyMapper chooses the pinpad instance for this slot, key type and mode.
        if (null == (pinpad = mKeyMapper.pinpad(slot, techno, m))) {
            LOG.info("init: pinpad is null");
            LOG.error("Key [{} {} {}] does not exists in KeyMapper", slot, (techno == KeyMapper.TYPE_DATA ? "DADOS" : "PIN"), (m == KeyMapper.TDES_MKSK) ? "MKSK 3DES" : "DUKPT 3DES");
            return 42;
        }

        LOG.info("init: pinpad is not null");
        try {
            LOG.debug("open pinpad {}", pinpad.open());
        } catch (RemoteException re) {
            LOG.error("init (open): ", re);
            return 16;
        }

        // A KAP mode other than the work mode is only logged, and init goes on.
        try {
            IntValue i = new IntValue(-1);
            boolean b = pinpad.getKapMode(i);
            LOG.debug("pinpad.getKapMode = {}", b);
            // 1 is the KAP work mode
            if (i.getData() != 1) {
                LOG.error("pinpad is not in WorkMode, mode is {}", i.getData());
            }
        } catch (RemoteException re) {
            LOG.error("pinpad.getKapMode: ", re);
            return 16;
        }

        // A result of -1 means the KeyMapper has no slot for this combination; this is checked
        // together with the key's presence in the device.
        index = mKeyMapper.key(slot, techno, m);
        int keyUsage;
        try {
            if (index == -1 || !pinpad.isKeyExist(index)) {
                LOG.error("init: key {} does *not* exists in Secure Area", index);
                return 42;
            }

            // DUKPT keys need no working key, so init ends here with the master slot as the index.
            if (!((m == KeyMapper.DES_MKSK) || (m == KeyMapper.TDES_MKSK))) {
                return 0;
            }
            keyUsage = (techno == KeyMapper.TYPE_PIN) ? 2 : 4;
            // With MKSK and no working key supplied, the master key slot is used directly.
            if (null == workingKey) {
                return 0;
            }
        } catch (RemoteException e1) {
            LOG.error("init: ", e1);
            return 16;
        }

        if (16 != workingKey.length) {
            LOG.error("init (mksk wm): working key with wrong size");
            return 11;
        }
        try {
            // Decrypts the working key under the master key at index and stores it in the
            // KeyMapper's working key slot for this key type.
            if (!pinpad.loadEncKey(keyUsage, index, mKeyMapper.workingKey(techno), workingKey, null)) {
                LOG.error("init: problem loading key. Err: {}", pinpad.getLastError());
                return 42;
            } else {
                // From now on, operations use the loaded working key instead of the master key.
                index = mKeyMapper.workingKey(techno);
            }
        } catch (RemoteException e1) {
            LOG.error("init (mksk load): ", e1);
            return 16;
        }

        return 0;
    }

    /**
     * Returns null when the pinpad reports failure; a mode of 0 is passed as 0 and any other value
     * as 1.
     */
    byte[] encrypt(final byte[] data, final int mode) throws RemoteException {
        byte[] bytes = null;
        int androidEncMode = (mode == 0) ? 0 : 1;

        // Sets the key algorithm on the pinpad, then runs the data through the current SecureMode
        // before encryption.
        pinpad.setKeyAlgorithm('T');
        final byte[] protectedData = secure(data);

        // DUKPT modes step the KSN and use mag track encryption; every other mode encrypts with
        // calculateDes under the current index.
        if (this.mode != KeyMapper.DES_DUKPT && this.mode != KeyMapper.TDES_DUKPT) {
            bytes = pinpad.calculateDes(index, new DESMode((byte) 0, (byte) androidEncMode), null, protectedData);
        } else {
            pinpad.increaseDukptKsn(index);
            bytes = pinpad.encryptMagTrack(androidEncMode, index, protectedData);
        }

        if (bytes == null) {
            LOG.error("encrypt err {}", pinpad.getLastError());
        }
        return bytes;
    }

    /**
     * Uses the key type TYPE_SECURE; the MKSK secure mode is switched on only when init returns 0,
     * so a failed init leaves the previous mode in place.
     */
    int enableSecure(final int slot, final int keyMode, final byte[] workingKey) {
        final int rc = init(KeyMapper.TYPE_SECURE, slot, keyMode, workingKey);
        if (0 == rc) {
            LOG.info("Changed to Secure Mode");
            secure = MKSKSecure.build(pinpad);
        }
        return rc;
    }

    /**
     * Creates a random session key, sends it RSA-encrypted to the holder of the given public key,
     * and switches to RSA secure mode built from that key; returns the ciphertext, or null on
     * failure with the secure mode left unchanged.
     */
    byte[] enableSecure(final byte[] mod, final byte[] exp) {

        byte[] workingKey = new byte[16];
        byte[] wkpan = new byte[128];
        byte[] bytes;

        // The 16 random bytes become 32 hex characters at bytes 11 to 42; the rest stays zero up
        // to the final 'X' at byte 127.
        rand.nextBytes(workingKey);
        // block layout: "T1", sequence number, hex working key, trailing 'X'
        wkpan[0] = (byte) 'T';
        wkpan[1] = (byte) '1';
        System.arraycopy(sequenceNumber(), 0, wkpan, 2, 9);
        System.arraycopy(BytesUtil.bytes2HexString(workingKey).getBytes(), 0, wkpan, 11, 32);
        wkpan[127] = (byte) 'X';
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Raw RSA with no padding encrypts the whole 128-byte block as one number; the modulus
            // and exponent are read as unsigned big-endian values.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(1, mod), new BigInteger(1, exp))));
            bytes = cipher.doFinal(wkpan);
        } catch (Exception e) {
            LOG.error("enableSecure (encrypting wkpan): ", e);
            return null;
        }
        LOG.info("Changed to Secure Mode");
        secure = RSASecure.build(workingKey);
        return bytes;
    }

    byte[] secure(final byte[] data) {
        return secure.protect(data);
    }

    String secure(final String data, final boolean b) {
        return secure.protect(data, b);
    }

    /**
     * Outside DUKPT modes this returns ten zero bytes and makes no pinpad call.
     */
    byte[] ksn() throws RemoteException {
        byte[] bytes = new byte[10];
        if (mode == KeyMapper.DES_DUKPT || mode == KeyMapper.TDES_DUKPT) {
            bytes = pinpad.getDukptCurKsn(index);
        }
        return bytes;
    }

    /**
     * Outside MKSK modes this returns ten zero bytes and makes no pinpad call.
     */
    byte[] kcv() throws RemoteException {
        byte[] bytes = new byte[10];
        if (mode == KeyMapper.DES_MKSK || mode == KeyMapper.TDES_MKSK) {
            bytes = pinpad.calcKCV(index);
        }
        return bytes;
    }

    void online(
            int minPIN, 
            int maxPIN,
            final PinFacade onlinePin, 
            final String pan,
            boolean allowBypass
    ) throws RemoteException {
        // Forms the 16-digit PAN field: a longer PAN keeps its last 16 digits and a shorter one is
        // left-padded with '0'. For example, 13 digits "1234567890123" become "0001234567890123",
        // which is then packed into 8 bytes.
        String panBlock = (pan.length() > 16) ? pan.substring(pan.length() - 16, pan.length()) : (pan.length() < 16) ? String.format(Locale.US, "%16s", pan).replace(' ', '0') : pan;
        final Bundle bundle = new Bundle();
        // When visual-impaired parameters are set, the extra config is pushed to the pinpad first
        // and the reaction flag is added to the bundle.
        if(reactionMode) {
            setPinEntryExtraConfig();
            bundle.putInt("reactionMode", 0x80000000);
        }
        bundle.putBoolean("isOnline", true);
        bundle.putByteArray("panBlock", BytesUtil.hexString2Bytes(panBlock));
        bundle.putInt("param", TIMEOUT);
        bundle.putByteArray("pinLimit", range(minPIN, maxPIN, allowBypass));
        LOG.info("startPinEntry({})", bundle);
        // Entry runs asynchronously, and results arrive through the PinFacade callbacks.
        pinpad.startPinEntry(index, bundle, onlinePin);
    }

    /**
     * Takes the bypass choice from the owner's "bypass-allowed" property, which defaults to false.
     */
    void online(
            int minPIN, 
            int maxPIN,
            final PinFacade onlinePin, 
            final String pan
    ) throws RemoteException {
        boolean allowBypass = owner.getPropertiesBoolean("bypass-allowed", false);
        online(minPIN, maxPIN, onlinePin, pan, allowBypass);
    }

    /**
     * Applies the default PIN length range of 4 to 12 digits.
     */
    void online(final PinFacade onlinePin, final String pan) throws RemoteException {
        online(4, 12, onlinePin, pan);
    }

    /**
     * Same as online entry but with no PAN block, a fixed length range of 4 to 12 and the
     * "isOnline" flag left out.
     */
    void offline(
            final PinFacade offlinePin
    ) throws RemoteException {

        boolean allowBypass = owner.getPropertiesBoolean("bypass-allowed", false);

        final Bundle bundle = new Bundle();
        if(reactionMode) {
            setPinEntryExtraConfig();
            bundle.putInt("reactionMode", 0x80000000);
        }
        bundle.putInt("param", TIMEOUT);
        bundle.putByteArray("pinLimit", range(4, 12, allowBypass));
        LOG.info("startOfflinePinEntry({})", bundle);
        pinpad.startOfflinePinEntry(bundle, offlinePin);
    }

    /**
     * Returns true only when the card's APDU return byte is 0; status words are always copied into
     * offlinePinVerifyResult.
     */
    boolean verify(
            final int pinKeyType, 
            final byte[] random, 
            final CAPublicKey key,
            final OfflinePinVerifyResult offlinePinVerifyResult
    ) throws RemoteException {
        final PinPublicKey pinKey = new PinPublicKey();
        int retryTimes = 0, randomMode = 1;

        // Any key type other than 1 gets 0 and an empty PinPublicKey; only type 1 copies the CA
        // public key fields.
        int type = (pinKeyType == 1) ? 1 : 0;

        if (type == 0x01) {
            pinKey.setRid(key.getRid());
            pinKey.setExp(key.getExp());
            pinKey.setExpiredDate(key.getExpDate());
            pinKey.setHash(key.getHash());
            pinKey.setHasHash(key.getHashFlag());
            pinKey.setIndex(key.getIndex());
            pinKey.setMod(key.getMod());
        }

        // retryTimes is 0 and randomMode is fixed at 1, so the random mode byte sent is always 0.
        final OfflinePinVerify pinVerify = new OfflinePinVerify((byte) type, retryTimes, (byte) (randomMode == 1 ? 0 : 1), random);

        final PinVerifyResult verifyResult = new PinVerifyResult();

        boolean verifyOfflinePin = pinpad.verifyOfflinePin(pinVerify, pinKey, verifyResult);
        LOG.trace("verifyOfflinePin: {}, {}", verifyOfflinePin, USDKDescriber.describeObject(verifyResult));

        final byte pinOnRet = verifyResult.getAPDURet();
        offlinePinVerifyResult.setSW(verifyResult.getSW1(), verifyResult.getSW2());

        // These two return byte values are reported to the caller as result 0, while the method
        // still returns false for them.
        if (pinOnRet != -26 && pinOnRet != -25) {
            offlinePinVerifyResult.setResult(pinOnRet);
        } else {
            offlinePinVerifyResult.setResult(0);
        }

        return pinOnRet == 0;

    }

    /**
     * Returns true only when a pinpad was open and both cancelling and closing worked; after that
     * the pinpad is null until init runs again.
     */
    @Override
    public boolean abort() {
        if (null != pinpad) {
            LOG.info("abort: pinpad is not null");
            try {
                pinpad.cancelPinEntry(1);
                pinpad.close();
                pinpad = null;
                LOG.info("abort: pinpad is null");
                return true;
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
            }
        }
        return false;
    }

    /**
     * Sits between the pinpad service and the caller's listener: it refreshes the on-screen prompt
     * for each digit, fills the caller's presence, pin and ksn fields on confirm, and aborts the
     * controller on any error.
     */
    static class PinFacade extends OnPinEntryListener.Stub {
        private final APOSPinpadController controller;
        private final long amount;
        private final OnPinEntryListener listener;
        private final DataHex pin;
        private final DataHex ksn;
        private final DataNumber presence;

        private final String message;


        /**
         * Shows message 15 and an empty PIN prompt as soon as the facade is built, which happens
         * before entry starts.
         */
        public PinFacade(final APOSPinpadController controller, final String message, final long amount, final DataNumber presence, final DataHex pin, final DataHex ksn, final OnPinEntryListener listener) {
            this.controller = controller;
            this.listener = listener;
            this.message = message;
            this.amount = amount;
            this.presence = presence;
            this.pin = pin;
            this.ksn = ksn;

            controller.mCallbacks.onShowMessage(15, null);
            controller.mCallbacks.onShowPinEntry(message, amount, 0);
        }


        public PinFacade(final APOSPinpadController controller, final String message, final long amount, final DataHex pin, final DataHex ksn, final OnPinEntryListener listener) {
            this(controller, message, amount, null, pin, ksn, listener);
        }

        public PinFacade(final APOSPinpadController controller, final long amount, final DataNumber present, final DataHex pin, final DataHex ksn, final OnPinEntryListener listener) {
            this(controller, null, amount, present, pin, ksn, listener);
        }

        public PinFacade(final APOSPinpadController controller, final long amount, final DataNumber present, final OnPinEntryListener listener) {
            this(controller, null, amount, present, null, null, listener);
        }

        /**
         * A non-zero answer from onShowPinEntry cancels entry: that code goes to the listener as
         * an error and the pinpad is aborted.
         */
        @Override
        public void onInput(int len, int key) {
            final int res = controller.mCallbacks.onShowPinEntry(message, amount, len);

            if (0 != res) {
                try {
                    listener.onError(res);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }
                controller.abort();
            } else {
                try {
                    listener.onInput(len, key);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }
            }

        }

        @Override
        public void onError(final int errCode) {

            // Pinpad error codes are mapped to caller codes: 0xff01 becomes 12, 0x26 becomes 44
            // and everything else becomes 40; the pinpad is always aborted afterwards.
            int rc = 40;
            if (errCode == 0xff01) rc = 12;
            if (errCode == 0x26) rc = 44;

            try {
                listener.onError(rc);
            } catch (RemoteException e) {
                LOG.error("onlinePin#onError", e);
            }
            controller.abort();
        }

        /**
         * The pin and ksn fields are filled only when a PIN was entered; presence is set to "1"
         * for a PIN and "0" for no PIN.
         */
        @Override
        public void onConfirm(final byte[] pinBlock, final boolean isNoPin) {

            String hexStringPinBlock = "";

            if (pinBlock != null) {
                hexStringPinBlock = BytesUtil.fromBytes(pinBlock);
            }

            if (presence != null) {
                if (isNoPin) {
                    presence.overrideBytes(BytesUtil.toBytes("0"));
                } else {
                    presence.overrideBytes(BytesUtil.toBytes("1"));
                }
            }

            if (!isNoPin) {
                if (pin != null) {
                    pin.overrideBytes(BytesUtil.toBytes(hexStringPinBlock));
                }

                // For modes other than DUKPT, controller.ksn() gives ten zero bytes, so the field
                // holds twenty zeros.
                if (ksn != null) {
                    try {
                        ksn.putString(BytesUtil.bytes2HexString(controller.ksn()));
                    } catch (RemoteException e) {
                        LOG.error("onlinePin#onConfirm: ", e);
                    }
                }

            }

            // The listener is told last, so it sees the fields already updated.
            try {
                listener.onConfirm(pinBlock, isNoPin);
            } catch (RemoteException e) {
                LOG.error("onlinePin#onConfirm: ", e);
            }

        }

        /**
         * Cancel is only passed on; unlike onError, the pinpad is not aborted here.
         */
        @Override
        public void onCancel() {
            try {
                listener.onCancel();
            } catch (RemoteException e) {
                LOG.error("onlinePin#onCancel");
            }
        }
    }


    /**
     * Extra entry config from setVisualImpairedParameters; it is null when that feature is off.
     */
    private Bundle pinEntryExtraConfig;
    private boolean reactionMode;

    /**
     * Does nothing unless a pinpad is open and a config is stored; the result is only logged, so
     * failure does not stop PIN entry.
     */
    public void setPinEntryExtraConfig() {
        boolean result = false;
        LOG.info("setPinEntryExtraConfig: pinEntryExtraConfig={}", pinEntryExtraConfig);
        if(pinpad == null) {
            LOG.info("setPinEntryExtraConfig: pinpad is null");
        } else {
            if (pinEntryExtraConfig != null) {
                try {
                    result = pinpad.setPinEntryExtraConfig(pinEntryExtraConfig);
                } catch (RemoteException e) {
                    LOG.error("setPinEntryExtraConfig: RemoteException", e);
                }

            }
        }

        LOG.info("setPinEntryExtraConfig: success={}", result);
    }

    /**
     * A non-null bundle turns on reaction mode for later PIN entries, and null turns it off.
     */
    public void setVisualImpairedParameters(Bundle bundle) {
        LOG.info("setVisualImpairedParameters: bundle={}", bundle);
        if(bundle == null) reactionMode = false;
        else reactionMode = true;
        pinEntryExtraConfig = bundle;
        LOG.info("setVisualImpairedParameters: reactionMode={}", reactionMode);
    }
    
}
