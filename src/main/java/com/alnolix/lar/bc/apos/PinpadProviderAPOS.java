/*
 * Turns the text commands of a pinpad protocol into calls on a payment terminal's device service,
 * answering with numeric codes or PinpadOutput values tagged by three-letter command names. init
 * wraps the callbacks and this object in logging and protection proxies and starts the device
 * helper. open, called off the main thread, binds the service and builds the card, PIN, event,
 * chip and table controllers that the command methods then delegate to. Each command parses its
 * input with fixed or size-prefixed Format fields, and the open flag guards nearly all of them.
 * close or a service disconnect drops the controllers, so commands only work after a successful
 * open.
 */
package com.alnolix.lar.bc.apos;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.bc.common.log.PinpadCallbacksLoggerProxy;
import com.alnolix.lar.bc.common.log.PinpadLoggerProxy;
import com.alnolix.lar.bc.common.protection.PinpadCallbacksProtectorProxy;
import com.alnolix.lar.bc.common.protection.PinpadProtectorProxy;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.TLVDataList;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the Pinpad provider and as the ServiceConnection listener registered with
 * DeviceHelper, so a service drop resets the same state the commands read.
 */
public class PinpadProviderAPOS extends Pinpad implements ServiceConnection {
    private static final Logger LOG = LoggerFactory.getLogger("PinpadProviderAPOS");

    /**
     * Taken from the "context" property in init, where it is required, and reused by open to build
     * the TableController.
     */
    private Context mContext;
    private APOSCardController card;
    private TableController table;
    /**
     * Shared with the card and event controllers; getPIN, encryptBuffer, getDUKPT, defineWKPAN and
     * genericCmd also drive it directly.
     */
    private APOSPinpadController pin;
    private APOSEventController event;
    private APOSChipController chip;
    /**
     * Created anew on each open and handed to the card controller; genericCmd function 03 reads
     * tags from this same instance, so tag reads see the card controller's transaction.
     */
    private UEMVWrapper emvWrapper;
    /**
     * Built from the properties on the first open and kept across close and reopen, so later
     * property changes do not reach it.
     */
    private KeyMapper keyMapper;
    /**
     * Set only by a successful open and cleared by close and onServiceDisconnected; the guarded
     * commands return 15 while it is false.
     */
    private boolean isOpen;
    /**
     * Wraps the callbacks with the logger proxy first and the protector proxy outside it, and
     * returns this object inside the same two layers, so callers must use the returned proxy to
     * get logging and protection on commands. The connection listener is registered before
     * DeviceHelper.init runs. Throws IllegalArgumentException when the "context" property is
     * missing.
     */
    @Override
    protected Pinpad init(Map<String, Object> properties, PinpadCallbacks provider) {
        LOG.trace("PinpadProviderAPOS.init({}, {})", properties, provider);
        super.init(properties, PinpadCallbacksProtectorProxy.wrap(PinpadCallbacksLoggerProxy.wrap(provider)));

        this.mContext = (Context) properties.get("context");
        if (mContext == null) {
            throw new IllegalArgumentException("context");
        }
        DeviceHelper.me().addConnectionListener(this);
        DeviceHelper.me().init(mContext);
        return PinpadProtectorProxy.wrap(PinpadLoggerProxy.wrap(this));
    }

    /**
     * An explicit "device-type" property decides the answer: 1 accepts this provider and 2 rejects
     * it. Any other value, or no property, falls back to an exact, case-sensitive match of
     * Build.MODEL against three model names. The property must be an Integer, since it is cast
     * before comparison.
     */
    @Override
    public boolean check() {
        Map<String, Object> properties = getProperties();
        if ( ( properties != null ) && ( properties.get( "device-type" ) != null ) )
        {
            Integer emvDeviceType = (Integer) properties.get( "device-type" );
            if ( emvDeviceType == 1 )
                return true;
            else if ( emvDeviceType == 2 )
                return false;
        }
        LOG.trace( "PinpadProviderAPOS.check(): Build.MODEL = [{}]", Build.MODEL );
        return ( Build.MODEL.equals( "APOS A8" ) || Build.MODEL.equals( "APOS A8OVS" ) || Build.MODEL.equals( "DX8000" ) );
    }

    /**
     * Returns 14 when already open and 12 when the service bind fails, building nothing in either
     * case. Calling from the main thread throws instead of returning a code, so callers must run
     * it on a worker thread. Controllers are built in dependency order: the PIN controller and
     * table come before the card controller, which takes both, and the PIN controller before the
     * event controller.
     */
    @Override
    public int open() {
        if ( isOpen )
        {
            return 14;
        }

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new IllegalStateException("open() cannot be called in main thread.");
        }

        if(!DeviceHelper.me().bindService())
        {
            return 12;
        }

        if ( this.keyMapper == null ) {
			this.keyMapper = new KeyMapper( getProperties() );
		}

        this.emvWrapper = new UEMVWrapper();
        this.table = new TableController(mContext, this.getCallbacks());
        this.pin = new APOSPinpadController( this, getProperties(), this.keyMapper, this.getCallbacks() );
        this.card = new APOSCardController( this, this.emvWrapper, this.table, this.pin, this.getCallbacks() );
        this.event = new APOSEventController( this.pin, this.getCallbacks() );
        this.chip = new APOSChipController();

        isOpen = true;
        return 0;
    }

    /**
     * Stops every controller and the table before unbinding the service, then drops the references
     * so later commands hit the isOpen check. keyMapper survives, so a reopen reuses it. A second
     * close returns 15.
     */
    @Override
    public int close() {

        if ( !isOpen )
        {
            return 15;
        }

        if ( this.card != null )
        {
            this.card.abort();
        }

        if ( this.pin != null ) {
           this.pin.abort();
        }

        if ( this.event != null ) {
            this.event.abort();
        }

        if ( this.chip != null ) {
            this.chip.abort();
        }
        if ( this.table != null ){
            this.table.stop();
        }

        DeviceHelper.me().unbindService();

        this.card = null;
        this.table = null;
        this.pin = null;
        this.event = null;
        this.chip = null;

        isOpen = false;
        return 0;
    }

    /**
     * Shows the message first and closes only when display returns 0; otherwise, including 15 when
     * not open, the display code is returned and nothing is closed.
     */
    @Override
    public int close(String message) {

        int dsp;
        if ( ( dsp = display( message ) ) != 0 )
        {
            return dsp;
        }

        return this.close();
    }

    /**
     * Each controller whose abort reports true triggers its own onAbort callback, so one abort can
     * fire onAbort up to four times, or not at all when nothing was running. Unlike close, it
     * keeps the controllers and leaves isOpen unchanged.
     */
    @Override
    public void abort() {
        if ( this.card != null && this.card.abort() ) {
            getCallbacks().onAbort();
        }
        if ( this.pin != null && this.pin.abort() ) {
            getCallbacks().onAbort();
        }
        if ( this.event != null && this.event.abort() ) {
            getCallbacks().onAbort();
        }
        if ( this.chip != null && this.chip.abort() ) {
            getCallbacks().onAbort();
        }
    }

    /**
     * Messages under 16 characters go out as one line. Longer ones are split after the sixteenth
     * character: a 20-character message becomes its first 16 characters, a newline, then the last
     * 4, and a message of exactly 16 gets an empty second line. The second part is not cut, so a
     * 40-character message yields a 24-character second line.
     */
    @Override
    public int display( String message )
    {
        if (!this.isOpen) {
            return 15;
        }

        if( message.length() < 16 )
        {
            getCallbacks().onShowMessage( 0, message );
        }
        else
        {
            String line1 = message.substring(0, 16);
            String line2 = message.substring(16, message.length());
            getCallbacks().onShowMessage(0,  line1 + "\n" + line2);
        }

        return 0;
    }

    /**
     * Drops the first three characters and shows the rest unsplit; the message must hold at least
     * three characters for substring to succeed.
     */
    @Override
    public int displayEx(String message) {
        if (!this.isOpen) {
            return 15;
        }
        String line1 = message.substring(3, message.length());
        getCallbacks().onShowMessage(0, line1);
        return 0;
    }

    /**
     * Delegates to the event controller, which reports through the output handler.
     */
    @Override
    public int checkEvent(String input, final PinpadOutputHandler output) {
        if ( !this.isOpen ) {
			return 15;
		}

        return this.event.check( input, output );
    }

    /**
     * Input starting with "3" uses the DUKPT layout: n1 key type, n2 index, n1 segment and
     * size-prefixed hex data sized for 512 digits. Any other input uses n1 key type, n2 index, h32
     * key and h16 data. Returns ENB with 11 on a parse error, the init code when key setup fails,
     * 40 when encryption yields nothing and 16 on a RemoteException. A DUKPT answer is the h20 KSN
     * followed by the size-prefixed ciphertext; otherwise it is only h16 ciphertext.
     */
    @Override
    public PinpadOutput encryptBuffer(String input) {
        if (!this.isOpen) {
            return new PinpadOutput("ENB", 15);
        }
        boolean isDUKPT = input.startsWith("3");

         /* inputParameters */
        DataNumber keyType = DataNumber.N(1);
        DataNumber index = DataNumber.N(2);
        DataNumber segment = DataNumber.N(1);
        DataHex dataKey = DataHex.H(32);
        DataHex dataToEncrypt = DataHex.H(isDUKPT ? 512 : 16);

        /* encrypt inputs format */
        Format UKEY_FORMAT = new Format(
                FixedField.field(keyType),
                FixedField.field(index),
                FixedField.field(dataKey),
                FixedField.field(dataToEncrypt) );

        Format CKEY_FORMAT = new Format(
                FixedField.field(keyType),
                FixedField.field(index),
                FixedField.field(segment),
                SizedField.fieldHexDynamic(dataToEncrypt) );


        Format encryptIn = ( isDUKPT ? CKEY_FORMAT : UKEY_FORMAT );
        try {
            encryptIn.feed(input);
        } catch (Exception ce) {
            LOG.error("encryptBuffer (param problems): ", ce);
            return new PinpadOutput("ENB", 11);
        }

        /* pin initialization */
        int initRet;
        // Initialises a data key with the parsed index, type and key. A non-zero result is passed
        // back as the ENB code.
        if ( ( initRet = pin.init(
                KeyMapper.TYPE_DATA,
                index.getInt(),
                keyType.getInt(), dataKey.getHex() ) )
                != 0 )
        {
            LOG.debug("encryptBuffer: APOSPinpadController error, returning " + initRet);
            return new PinpadOutput("ENB", initRet);
        }

        byte[] encrypted;

        try
        {
            // The segment number is passed only in DUKPT mode; the fixed-key path always passes 0.
            encrypted = isDUKPT ? pin.encrypt( dataToEncrypt.getHex(),  segment.getInt() )
                    : pin.encrypt( dataToEncrypt.getHex(), 0);
            if (encrypted == null)
            {
                LOG.error("encryptBuffer didn't returned any data");
                return new PinpadOutput("ENB", 40);
            }
        } catch (RemoteException remoteException ) {
            LOG.error("encryptBuffer: ", remoteException);
            return new PinpadOutput("ENB", 16);
        }

        DataHex ksn = DataHex.H(20);
        DataHex encryptedBuffer = DataHex.H(isDUKPT ? 512 : 16).putHex(encrypted);

        Format encryptOut;

        if( isDUKPT )
        {
            // pin.ksn() is read after encrypt, so the KSN returned is the one the controller
            // reports once this encryption is done.
            try {
                encryptOut = new Format(FixedField.field(ksn.putHex(pin.ksn())), SizedField.fieldHexDynamic(encryptedBuffer));
            } catch (RemoteException remoteException) {
                LOG.error("encryptBuffer: ", remoteException);
                return new PinpadOutput("ENB", 16);
            }
        } else {
            encryptOut = new Format(FixedField.field(encryptedBuffer));
        }

        // initRet can only be 0 here, since every other value returned earlier.
        return new PinpadOutput("ENB", encryptOut.toString(), initRet);

    }

    /**
     * Input must be exactly two digits, such as "00" or "03"; any other length, or text that does
     * not parse, returns GIN 11. The EMV kernel version is fetched before branching, so a
     * RemoteException returns 16 even in modes that never use it. Mode 0 or above 9 builds the
     * device record; modes 1 to 9 build the brand record. A negative value such as "-1" parses,
     * then reaches the switch default and returns 11.
     */
    @Override
    public PinpadOutput getInfo(String input) {

         if (!this.isOpen) {
            return new PinpadOutput("GIN", 15);
        }

        if (input.length() != 2) {
            return new PinpadOutput("GIN", 11);
        }

        int mode;
        try {
            mode = Integer.parseInt(input);
        } catch (Exception ce) {
            LOG.error("getInfo (parsing input): ", ce);
            return new PinpadOutput("GIN", 11);
        }

        List<String> modules = new ArrayList<>();
        modules.add("EMVKernel");
        String kernelVersion;
        try {
            Bundle systemModulesVersion = DeviceHelper.me().getDeviceManager().getSystemModulesVersion(modules);
            kernelVersion = systemModulesVersion.getString("EMVKernel");
        } catch (RemoteException re) {
            LOG.error("getInfo (build output): ", re);
            return new PinpadOutput("GIN", 16);
        }

        Format ginOut;
        if ((mode == 0) || (mode > 9)) {
            /* Ingenico info
             *  s20 Finish brand name
             *  s19 Part number (device model)
             *  c Screen interface
             *  s20 SO version (firmware)
             *  s4 Keyboard interface version
             *  s16 EMV Kernel & ICC Version
             *  s20 Serial number
             */
            DataAlphaNumeric finishBrandName = DataAlphaNumeric.A(20).putString("INGENICO");
            DataAlphaNumeric partNumber      = DataAlphaNumeric.A(19);
            DataAlphaNumeric screenInterface = DataAlphaNumeric.A(1).putString("C");
            DataAlphaNumeric soVersion       = DataAlphaNumeric.A(20);
            DataAlphaNumeric keyBoardVersion = DataAlphaNumeric.A(4).putString("1.08");
            DataAlphaNumeric emvKernelVer    = DataAlphaNumeric.A(16).putString("005.02 210621");
            DataAlphaNumeric serialNumber    = DataAlphaNumeric.A(20);

            // The fields total 20+19+1+20+4+16+20 = 100 characters, each space-padded except the
            // single screen character.
            ginOut = new Format( FixedField.field(finishBrandName,' '),
                    FixedField.field(partNumber,' '),
                    FixedField.field(screenInterface),
                    FixedField.field(soVersion,' '),
                    FixedField.field(keyBoardVersion,' '),
                    FixedField.field(emvKernelVer,' '),
                    FixedField.field(serialNumber,' ') );
            // Model, serial and firmware are put into fields the Format already holds, and
            // toString is only called at the end, so the values appear in the output.
            try
            {
                partNumber.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getModel());
                serialNumber.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getSerialNo());
                soVersion.putString(DeviceHelper.me().getDeviceManager().getDeviceInfo().getFirmwareVersion());
            } catch (RemoteException remoteException) {
                LOG.error("getInfo (build output): ", remoteException);
                return new PinpadOutput("GIN", 16);
            }
        } else {
            /* s20 Finish brand name
             *  s13 Version label
             *  s7 Version number
             *  n2 Value 0
             */
            DataAlphaNumeric finishBrandName = DataAlphaNumeric.A(20);
            // This record totals 20+13+7+2 = 42 characters, ending in the two-digit zero field.
            DataAlphaNumeric versionLabel    = DataAlphaNumeric.A(13).putString("005.02 210621");
            DataAlphaNumeric versionNumber   = DataAlphaNumeric.A(7);

            DataNumber number_0 = DataNumber.N(2).putInt(0);
            switch (mode) {
                case 1:
                    finishBrandName.putString("AMERICAN EXPRESS");
                    versionNumber.putString("1.06a03");
                    break;
                case 2:
                    finishBrandName.putString("REDECARD");
                    versionNumber.putString("1.07b01");
                    break;
                case 3:
                    finishBrandName.putString("CIELO");
                    versionNumber.putString("108a01");
                    break;
                case 4:
                    finishBrandName.putString("OTHER");
                    versionNumber.putString("");
                    break;
                case 5:
                    finishBrandName.putString("GETNET");
                    versionNumber.putString("");
                    break;
                case 6:
                    finishBrandName.putString("ELAVON");
                    versionNumber.putString("");
                    break;
                case 7:
                    finishBrandName.putString("FirstData");
                    versionNumber.putString("108a01");
                    break;
                case 8:
                    finishBrandName.putString("STONE");
                    versionNumber.putString("");
                    break;
                case 9:
                    finishBrandName.putString("Global Payments");
                    versionNumber.putString("");
                    break;
                default:
                    return new PinpadOutput("GIN", 11);
            }
            // Modes 2 and 3 overwrite the brand set by the switch with text built from the kernel
            // version: mode 2 appends six spaces to the whole version, mode 3 puts a space before
            // its first four characters. Both still go into the 20-character field.
            if(mode==2){
                finishBrandName.putString(kernelVersion + "      " );
            }
            if(mode==3){
                finishBrandName.putString(" " +kernelVersion.substring(0, 4) );
            }

            ginOut = new Format( FixedField.field(finishBrandName,' '),
                    FixedField.field(versionLabel,' '),
                    FixedField.field(versionNumber, ' '),
                    FixedField.field('0',number_0) );
        }

        return new PinpadOutput("GIN", ginOut.toString(), 0);

    }

    /**
     * Returns 15 when closed, 11 on a parse error or when the table holds anything but exactly one
     * entry, the init code when key setup fails, 16 on a RemoteException, and 0 otherwise. The PIN
     * result arrives later through the handler: GPN with the formatted output on confirm, 13 on
     * cancel, or the listener's error code.
     */
    @Override
    public int getPIN(String input, final PinpadOutputHandler handler) {
        /* checking and parsing */

        if ( !this.isOpen )
        {
            return 15;
        }

        DataNumber keyType       = DataNumber.N(1);
        DataNumber index         = DataNumber.N(2);
        // dataKey = HexString
        DataHex dataKey      = DataHex.H(32);
        DataAlphaNumeric pan = DataAlphaNumeric.A(19);


        // messages table
        RepeatedField messages   = new RepeatedField(DataNumber.N(1), new Format(
            FixedField.field(DataNumber.N(2), "min"),    // table element 1 - Minimum PIN entry length
                FixedField.field(DataNumber.N(2), "max"),    // table element 2 - Maximum PIN entry length
                // Message string shown during PIN entry
                FixedField.field(DataAlphaNumeric.A(32), "msg")
        ));
        Format pinInputTable = new Format(
                FixedField.field(keyType),
                FixedField.field(index),
                FixedField.field(dataKey),
                SizedField.fieldWithSize(pan, ' '),
                // messages idx 1
                messages );
        // Both fields are handed to the PIN facade, and onConfirm serialises them through
        // gpnOutFormat as 16 then 20 hex digits, padded with '0'.
        DataHex encPinOut        = DataHex.H(16);
        DataHex encPinParamsOut  = DataHex.H(20);
        Format gpnOutFormat = new Format(
                //s16 Encrypted PIN
                FixedField.field(encPinOut, '0' ),
                //s20 PIN related data
                FixedField.field(encPinParamsOut, '0') );


        // Input is n1 key type, n2 index, h32 key and a size-prefixed PAN. Then comes an n1 count
        // of entries, each made of n2 minimum length, n2 maximum length and an a32 message.
        try {
            pinInputTable.feed(input);
        }
        catch (Exception ce) {
            LOG.error("getPIN (param problems): ", ce);
            return 11;
        }

        // A count digit of 2, for example, parses two entries but is rejected here.
        if(messages.getFields().size() != 1)
        {
            LOG.error("getPIN: Invalid num of messages. Only one message field must be provided.");
            return 11;
        }
        Format pinSettings = (Format) messages.getFields().get(0);


        int initRet;
        // Unlike encryptBuffer, the key is passed as bytes converted from dataKey's string form.
        if ( ( initRet = pin.init(KeyMapper.TYPE_PIN,  index.getInt(), keyType.getInt(), BytesUtil.hexString2Bytes(dataKey.getString())) )
                != 0 ) {
            LOG.debug("getPIN: APOSPinpadController error, returning " + initRet);
            return initRet;

        }

        DataNumber minPINDigits = (DataNumber) pinSettings.getFieldById("min").getData();
        DataNumber maxPINDigits = (DataNumber) pinSettings.getFieldById("max").getData();

        DataString dataString = (DataString) pinSettings.getFieldById("msg").getData();

        String message_pin = dataString.getString();
        final String panStr = pan.getString();

        // The amount shown comes from the card controller, which open always creates. Java
        // evaluates pin.secure(panStr, false) before online runs, so the PAN is handed over first.
        try {
            pin.online( minPINDigits.getInt(),
                    maxPINDigits.getInt(),
                    new APOSPinpadController.PinFacade(pin, message_pin, this.card.amount(), encPinOut, encPinParamsOut, new OnPinEntryListener.Stub() {
                        @Override
                        public void onInput(int len, int key) {
                        }
                        @Override
                        public void onConfirm(byte[] bytes, boolean b) {
                            handler.onPinpadResult(new PinpadOutput("GPN", gpnOutFormat.toString(), 0));
                        }
                        @Override
                        public void onCancel() {
                            handler.onPinpadResult(new PinpadOutput("GPN", 13));
                        }
                        @Override
                        public void onError(int error_desc) {
                            handler.onPinpadResult(new PinpadOutput("GPN", error_desc));
                        }
                    }), pin.secure(panStr, false), false);
        } catch (RemoteException remoteException) {
            LOG.error("getPIN: ", remoteException);
            initRet=16;
        }

        // A 0 here means PIN entry was started, not that a PIN was read.
        return initRet;
    }

    /**
     * Delegates card-removal handling to the event controller.
     */
    @Override
    public int removeCard(String input, final PinpadOutputHandler handler) {
        if ( !this.isOpen ) {
			return 15;
		}

        return this.event.remove( input, handler );
    }

    /**
     * A "pin-extra-config" still set when a card read begins is cleared from the properties and
     * from the PIN controller, so settings from an earlier flow do not carry over. The expected
     * order is getCard, then setting the property, then goOnChip, which applies it.
     */
    @Override
    public int getCard(String input, final PinpadOutputHandler handler) {
        if ( !this.isOpen ) {
			return 15;
		}

        Map<String, Object> properties = getProperties();
        if ( ( properties != null ) && ( properties.get( "pin-extra-config" ) != null ) )
        {
            LOG.warn( "'pin-extra-config' previously wrong set. It should be set after getCard() and before goOnChip() or getPIN()" );
            properties.put( "pin-extra-config", null );
            this.pin.setVisualImpairedParameters( null );
        }

        return this.card.get( input, handler );
    }

    /**
     * Resumes a card read held in the card controller and returns that controller's code.
     */
    @Override
    public int resumeGetCard() {
        if ( !this.isOpen ) {
			return 15;
		}

        return this.card.resume();
    }

    /**
     * Applies any pending "pin-extra-config" to the PIN controller before chip processing starts,
     * so PIN entry during the chip flow can use those settings.
     */
    @Override
    public int goOnChip(String msg, final PinpadOutputHandler output) {
        if ( !this.isOpen ) {
			return 15;
		}

		handleVisualImpairedParameters();

        return this.card.chip( msg, output );
    }

    /**
     * Only a Bundle value is applied; null or any other type is just logged as not set. The
     * property is not removed here, so it stays until the next getCard clears it.
     */
    private void handleVisualImpairedParameters()
    {
        LOG.info( "handleVisualImpairedParameters: " );
        Map<String,Object> properties = getProperties();
        if ( properties != null )
        {
            Object objPinExtraConfig = properties.get( "pin-extra-config" );
            if ( ( objPinExtraConfig != null ) && ( objPinExtraConfig instanceof Bundle ) )
            {
                Bundle bundlePinExtraConfig = (Bundle) objPinExtraConfig;
                LOG.info( "handleVisualImpairedParameters: 'pin-extra-config' is set. bundlePinExtraConfig=" + bundlePinExtraConfig );
                this.pin.setVisualImpairedParameters( bundlePinExtraConfig );
                return;
            }
        }
        LOG.info( "handleVisualImpairedParameters: not set" );
    }

    /**
     * Each null tag list is replaced by "000", so goOnChip(m, null, null, h) sends m followed by
     * "000000".
     */
    @Override
    public int goOnChip(String msg, String tagsIn, String tagsOpt, final PinpadOutputHandler output) {
        return this.goOnChip(
                msg+(tagsIn==null ? "000" : tagsIn)+
                        (tagsOpt==null ? "000" : tagsOpt),
                output);
    }

    /**
     * Delegates to the card controller's finish step.
     */
    @Override
    public PinpadOutput finishChip(String input) {
        if ( !this.isOpen ) {
			return new PinpadOutput( "FNC", 15 );
		}

        return this.card.finish( input );
    }

    /**
     * Only tagsOpt gets the "000" default; tags is appended as given.
     */
    @Override
    public PinpadOutput finishChip(String tags, String tagsOpt) {
            return this.finishChip(tags + (tagsOpt == null ? "000" : tagsOpt));
    }

    /**
     * Reads n1 key type and n2 index and initialises that PIN key slot with no key data. It then
     * returns the KCV for DES_MKSK and TDES_MKSK or the KSN for DES_DUKPT and TDES_DUKPT, as h20
     * padded with '0'. Other key types leave the value null and return GDU 40; parse errors give
     * 11 and a RemoteException 16.
     */
    @Override
    public PinpadOutput getDUKPT(String input) {
        if ( !this.isOpen ) {
            return new PinpadOutput( "GDU", 15 );
        }

        DataNumber keyType = DataNumber.N(1);
        DataNumber index = DataNumber.N(2);

        /* inputs */
        Format dukptIn = new Format(
                FixedField.field(keyType),
                FixedField.field(index)
        );

        try {
             dukptIn.feed( input );
        }
        catch (Exception ce) {
            LOG.error("getDUKPT (param problems): ", ce);
            return new PinpadOutput("GDU", 11);
        }

        /* pin initialization */
        int initRet;
        if ( ( initRet = this.pin.init(
                KeyMapper.TYPE_PIN,
                index.getInt(),
                keyType.getInt(),
                null )/*no data use for ksn*/ )
                != 0 )
        {
            LOG.debug("getDUKPT: APOSPinpadController error, returning " + initRet);
            return new PinpadOutput("GDU", initRet);
        }

        byte[] ksn;
        try
        {
            switch(keyType.getInt())
            {
                case KeyMapper.DES_MKSK:
                case KeyMapper.TDES_MKSK:
                    ksn = pin.kcv();
                    break;
                case KeyMapper.DES_DUKPT:
                case KeyMapper.TDES_DUKPT:
                    ksn = pin.ksn();
                    break;
                default:
                    ksn = null;
                    break;
            }

            if (ksn == null)
            {
                LOG.error("getDUKPT: key data is null");
                return new PinpadOutput("GDU", 40);
            }
        } catch (RemoteException remoteException ) {
            LOG.error("getDUKPT (ksn):", remoteException);
            return new PinpadOutput("GDU", 16);
        }

        DataHex ksnOut = DataHex.H(20);
        Format dukptOut = new Format( FixedField.field(ksnOut.putHex(ksn), '0') );

        return new PinpadOutput( "GDU", dukptOut.toString(), 0 );
    }

    /**
     * The table controller builds the timestamp from the input, and the code is 0 whenever the
     * device is open.
     */
    @Override
    public PinpadOutput getTimeStamp(String input) {
        if (!this.isOpen) {
            return new PinpadOutput("GTS", 15);
        }

        return new PinpadOutput("GTS", this.table.timestamp(input), 0);
    }

    /**
     * Starts a table load; tableLoadRec then adds each record and tableLoadEnd finishes it, each
     * returning the table controller's code.
     */
    @Override
    public int tableLoadInit(String initTable) {
        if (!this.isOpen) {
            return 15;
        }

        return this.table.init(initTable);
    }

    @Override
    public int tableLoadRec(String rec) {
        if (!this.isOpen) {
            return 15;
        }

        return this.table.load(rec);
    }

    @Override
    public int tableLoadEnd() {
        if (!this.isOpen) {
            return 15;
        }
        return this.table.end();
    }

    // Input starting with "1": n1 mode, n1 key index, n2 master key index, h32 encrypted working key.
    // Otherwise: n1 mode, h256 buffer, h6 kcv; the result of the pinpad is returned as hex.
    @Override
    public PinpadOutput defineWKPAN(String input )
    {
        if ( !this.isOpen )
        {
            return new PinpadOutput( "DWK", 15 );
        }

        /* inputs */

        DataNumber wordKey = DataNumber.N(1);
        DataNumber masterKeyIndex = DataNumber.N(2);
        DataHex encWorkKey =  DataHex.H(32);

        Format defWKIn0 = new Format(
                FixedField.field(DataNumber.N(1)),
                FixedField.field(wordKey),
                FixedField.field(masterKeyIndex),
                FixedField.field(encWorkKey)
        );
        DataHex buffer = DataHex.H(256);
        DataHex kcv = DataHex.H(6 );

        Format defWKIn1 = new Format(
                // mode
                FixedField.field(DataNumber.N(1)),
                FixedField.field(buffer),
                FixedField.field(kcv)
        );
        // The leading mode digit picks the layout and is parsed but not kept; only "1" selects the
        // key-index layout.
        Format defWKIn = input.startsWith( "1" ) ? defWKIn0 : defWKIn1;

        try {
            defWKIn.feed( input );
        }
        catch (Exception ce) {
            LOG.error("defineWKPAN (param problems): ", ce);
            return new PinpadOutput("DWK", 11);
        }

        PinpadOutput defKwOut;
        // In mode 1 the pinpad's code becomes the DWK code; in the buffer mode the answer is the
        // returned bytes as hex, or 40 when none come back.
        if( input.startsWith( "1" ))
        {
            defKwOut = new PinpadOutput("DWK", this.pin.enableSecure(masterKeyIndex.getInt(), wordKey.getInt(), encWorkKey.getHex()));
        }
        else
        {
            byte[] defWkBuffer = pin.enableSecure(buffer.getHex(), kcv.getHex());
            if(defWkBuffer != null)
            {
                defKwOut = new PinpadOutput("DWK", BytesUtil.bytes2HexString(defWkBuffer), 0);
            }
            else {
                defKwOut = new PinpadOutput("DWK", 40);
            }
        }
        // The card and event controllers are switched to secure mode after either branch, even
        // when the key load returned an error code.
        card.enableSecure();
        event.enableSecure();

        return defKwOut;
    }

    /**
     * Always returns 17 and never calls the handler.
     */
    @Override
    public int getKey(PinpadOutputHandler handler) {
        return 17;
    }

    /**
     * Input starts with an n2 function code, an n3 sub-function and two reserved characters.
     * Function "02" then reads n1 key type, n1 key usage and n2 first and last key ids; any other
     * prefix reads a hex tag list. The work runs on a new thread, and the result reaches the
     * handler as GEN. The method returns 0 once the thread starts, 11 on parse errors and 18 for
     * codes other than 02 and 03.
     */
    @Override
    public int genericCmd(String input, final PinpadOutputHandler handler) {
        if ( !this.isOpen ) {
			return 15;
		}

        boolean readKeyCheckTable = input.startsWith( "02" );
        Thread thread;

        DataNumber functionCode = DataNumber.N(2);
        DataNumber subFunctionCode = DataNumber.N(3);
        DataNumber keyType = DataNumber.N(1);
        DataNumber keyUsage = DataNumber.N(1);
        DataNumber keyIdBegin = DataNumber.N(2);
        DataNumber keyIdEnd = DataNumber.N(2);

        int tagnextLen;
        try {
            // The three sub-function digits also size the tag list, counting the two reserved
            // characters: "03008" followed by two reserved characters expects six hex digits of
            // tags. Input shorter than five characters throws in substring and returns 11.
            tagnextLen = Integer.parseInt(input.substring(2, 5));
        }
        catch (RuntimeException ce) {
            LOG.error("genericCmd (param problems): ", ce);
            return 11;
        }

        DataHex tagList = DataHex.H(tagnextLen - 2);
        DataAlphaNumeric reserved = DataAlphaNumeric.A(2);

        // function code == "02"    readKeyCheckTable
        Format GEN_02_IN_FORMAT = new Format(
                FixedField.field(functionCode),
                FixedField.field(subFunctionCode),
                FixedField.field(reserved),

                FixedField.field(keyType),
                FixedField.field(keyUsage),

                FixedField.field(keyIdBegin),
                FixedField.field(keyIdEnd)
        );
        // function code == "03"    EMV tag data
        Format GEN_03_IN_FORMAT = new Format(
                FixedField.field(functionCode),
                FixedField.field(subFunctionCode),
                FixedField.field(reserved),

                FixedField.field(tagList)
        );

        // The layout is picked by the raw prefix, but the worker is picked by the parsed function
        // code.
        Format genCmdIn = readKeyCheckTable ? GEN_02_IN_FORMAT : GEN_03_IN_FORMAT;
        try {
            genCmdIn.feed( input );
        }
        catch (Exception ce) {
            LOG.error("genericCmd (param problems): ", ce);
            return 11;
        }

        if(functionCode.getString().equals("02"))
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One digit per key id: 1 if the key could be initialised, 0 otherwise
                    String allKcvResp = "";
                    DataNumber lenBuff = DataNumber.N(3);
                    DynamicField kbvField = new DynamicField(lenBuff, false);
                    Format genOut = new Format(kbvField);

                    // Runs from keyIdBegin to keyIdEnd inclusive; if keys 1 and 3 initialise and
                    // key 2 fails, the string is "101" with length 3, and a begin above the end
                    // gives an empty string. The controller is aborted after each attempt so the
                    // next init starts from a stopped state.
                    for(int k = keyIdBegin.getInt() ; k <= keyIdEnd.getInt() ; k++)
                    {
                        int ret = pin.init(
                                keyUsage.getInt(),
                                k, keyType.getInt(),
                                null );
                        allKcvResp += ( ret == 0 ? 1 : 0 );
                        pin.abort();
                    }

                    lenBuff.putInt( allKcvResp.length() );
                    ( (DataAlphaNumeric) kbvField.build().getData() ).putString(allKcvResp);
                    handler.onPinpadResult(new PinpadOutput("GEN", genOut.toString(), 0));
                }
            });
        else if(functionCode.getString().equals("03"))
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tag data is read only while the card controller reports a transaction;
                    // otherwise the answer is GEN 10. An empty tag list becomes an empty request
                    // list. The answer is a three-digit length then the data, so 14 characters of
                    // data give "014" followed by them.
                    if( card.inTransaction())
                    {
                        List listTagRequest = tagList.getString().isEmpty() ? new LinkedList<>() : TLVDataList.tagList(tagList.getHex());
                        String iccData = emvWrapper.processTags(listTagRequest);
                        handler.onPinpadResult(new PinpadOutput("GEN", String.format(Locale.US, "%03d%s", iccData.length(), iccData), 0));
                    }
                    else
                    {
                        handler.onPinpadResult(new PinpadOutput("GEN", 10));
                    }
                }
            });
        else
            return 18;

        // Returns before the worker finishes, so the handler is called from that thread, possibly
        // after this method returns.
        thread.start();
        return 0;

    }

    /**
     * Parses n1 slot, n1 mode, an APDU behind a three-digit length, a termination-table digit
     * padded with '0' and a 32-character table padded with spaces. A non-zero slot select code is
     * returned as is; otherwise the chip controller executes the APDU, answers through the
     * handler, and 0 is returned.
     */
    @Override
    public int chipDirect(String input, final PinpadOutputHandler handler) {
        // Direct Command
        // To EMV ICC
        if ( !this.isOpen ) {
			return 15;
		}

        /* inputs */
        DataNumber slot = DataNumber.N(1);
        DataNumber mode = DataNumber.N(1);
        // 3 digit length prefix
        DynamicField apduResp = new DynamicField(DataNumber.N(3));
        DataNumber terminationCharTable = DataNumber.N(1);
        DataAlphaNumeric table = DataAlphaNumeric.A(32);

        Format chipDirectIn = new Format(
                FixedField.field(slot),
                FixedField.field(mode),
                apduResp,
                FixedField.field(terminationCharTable, '0'),
                FixedField.field(table, ' ')
        );

        try {
            chipDirectIn.feed( input );
        }
        catch (Exception ce) {
            LOG.error("chipDirect (param problems): ", ce);
            return 11;
        }

        int select;

        if ( ( select = this.chip.select(slot.getInt()) ) != 0 )
        {
            return select;
        }

        this.chip.execute(mode,apduResp, handler);
        return 0;
    }

    /**
     * Returns 17 and ignores the input.
     */
    @Override
    public int ownerLock1(String input) {
        // Security Module Unlock, first command
        return 17;
    }

    /**
     * Returns 17 and never calls the handler.
     */
    @Override
    public int ownerLock2(final PinpadOutputHandler handler) {
        // Security Module Unlock, second command
        return 17;
    }

    /**
     * Returns 17 and ignores the input.
     */
    @Override
    public int ownerLock3(String input) {
        // Security Module Unlock, third command
        return 17;
    }

    /**
     * Passes the message to the card controller and returns its code.
     */
    @Override
    public int changeParameter( String msg )
    {
        if ( !this.isOpen ) {
			return 15;
		}

        return this.card.change( msg );
    }

    /**
     * Only logs; open goes by the result of bindService, not by this callback.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        LOG.info("Device Manager service connected!!!");
    }

    /**
     * Drops the controllers without aborting them and clears isOpen, so every guarded command
     * returns 15 until open succeeds again; keyMapper and emvWrapper remain.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        LOG.error("Device Manager service disconnected!!!");
        DeviceHelper.me().unbindService();

        card = null;
        table = null;
        pin = null;
        event = null;
        chip = null;
        isOpen = false;
    }
}
