package com.alnolix.lar.apos.sal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the mapping to position keys in internal secure storage. This mapping is read from a param file
 * or an INI file asset, falling back to a default mapping. The mappings can be updated from an
 * INI file using the {@link #load} methods.
 * This class also manages Working Keys for each key type.
 */
class KeyMapperCommon {

    private static final Logger LOG = LoggerFactory.getLogger("KeyMapperCommon");

    /** Default location for keymap properties */
    private static final String KEYMAP_INI = "KEYMAP.INI";
    /** Default keymap.ini file used when no other is specified. */
    private static final String DEFAULT_KEYMAP_INI = "DEFAULT_KEYMAP.INI";

    private static final int ENC_TDES = 0x00;
    private static final int ENC_DES = -1;

    private static final int PIN_SESSION_KEY = 0x3;
    private static final int DATA_SESSION_KEY = 0x4;
    private static final int INIT = 0x5;

    public static final int DES_MKSK = 0;
    public static final int TDES_MKSK = 1;
    public static final int DES_DUKPT = 2;
    public static final int TDES_DUKPT = 3;

    /** PIN encryption block */
    public static final int TYPE_PIN = 0;
    /** Data encryption */
    public static final int TYPE_DATA = 1;
    /** Special, secure key. */
    public static final int TYPE_SECURE = 2;

    /** Cached device mode, -1 until it has been read */
    private int mode;

    /**
     * Optional KAP id to load keys into.
     */
    protected Integer mKAPId;

    /**
     * Optional KAP region id to load keys into.
     */
    protected Integer mRegionId;

    /** Map of slot + type + mode <-> key id */
    protected Map<KeyInformation, KeyLocation> mMap;
    /** Working key id to be used for PIN encryption */
    private int wkPIN;
    /** Working key id to be used for Data encryption */
    private int wkDATA;
    /** Working key id to be used for 'Special' Secure storage */
    private int wkSECURE;
    /** Registered INI File used for KeyMap */
    private String mIniFileName;
    /** Source of info to be reported */
    private String mKeyMapInfo;

    // Entries read from the param file or the INI file
    private static final String MK_3DES_PIN = "MK_3DES_PIN";
    private static final String MK_3DES_BLOCK = "MK_3DES_BLOCK";
    private static final String DUKPT_3DES_PIN = "DUKPT_3DES_PIN";
    private static final String DUKPT_3DES_BLOCK = "DUKPT_3DES_BLOCK";
    private static final String WK_3DES_PIN = "WK_3DES_PIN";
    private static final String WK_3DES_BLOCK = "WK_3DES_BLOCK";
    private static final String WK_3DES_SECURE = "WK_3DES_SECURE";

    /** Source report strings */
    private static final String DEFAULT_MAP = "Interno";
    private static final String PARAM_MAP = "Parâmetro";

    /**
     * Instantiate a key mapper without any additional info
     */
    public KeyMapperCommon() {
        // Region and KAP default to 0, mode is left unread, and key ids come from the built-in
        // formula.
        mRegionId = mKAPId = 0;
        mode = -1;
        reset();
    }

    /**
     * Instantiate a key mapper using configuration
     *
     * @param parameters Configuration to store keys
     */
    public KeyMapperCommon(Map<String,Object> parameters) {
        mRegionId = mKAPId = 0;
        mode = -1;
        // Working key ids that the map leaves out keep their defaults.
        reset();

        // Absent keys give null, which is filled in below. A non-Integer value throws
        // ClassCastException.
        mRegionId = (Integer) parameters.get("region");
        mKAPId = (Integer) parameters.get("kap");

        KAPId chosenKAID = null;
        try {
            // The first KAP reported by the device is used only as the default for values not
            // given in parameters.
            List<KAPId> kapIdList = DeviceHelper.me().getDeviceManager().getAppKapIdList();

            if (kapIdList.size() > 0) {
                LOG.trace("KAPs available: {}", kapIdList.size());
                for (int i = 0; i < kapIdList.size(); i++) {
                    LOG.trace(" - {}: KAP({}:{})", i, kapIdList.get(i).getRegionId(), kapIdList.get(i).getKapNum());
                }

                LOG.trace("** chosen KAP: ({}:{})", kapIdList.get(0).getRegionId(), kapIdList.get(0).getKapNum());
                chosenKAID = kapIdList.get(0);
            } else {
                LOG.warn("No KAPs available !!!");
            }
        } catch (RemoteException ex) {
            // A RemoteException is only logged; missing region and kap then fall back to 0.
            LOG.error("error getAppKapIdList: ", ex);
        }

        if(mRegionId == null) {
            if (chosenKAID != null) {
                LOG.trace("Property 'region' not present, setting default to {}", chosenKAID.getRegionId());
                mRegionId = chosenKAID.getRegionId();
            } else {
                LOG.trace("Property 'region' not present and signature not detected");
                mRegionId = 0;
            }
        }

        if(mKAPId == null) {
            if (chosenKAID != null) {
                LOG.trace("Property 'kap' not present, setting default to {}", chosenKAID.getKapNum());
                mKAPId = chosenKAID.getKapNum();
            } else {
                LOG.trace("Property 'kap' not present and signature not detected");
                mKAPId = 0;
            }
        }

        // Mode 3 is the mock-up mode
        if (getMode() == 3) {
            // This overrides region and kap even when they were given explicitly in parameters.
            LOG.trace("Mock-up mode detected -- overriding KAP to (0, 0)");
            mRegionId = mKAPId = 0;
        }

        // The context is checked only after the device has been queried.
        Context context = (Context) parameters.get("context");
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // Load map
        String iniFileName = (String) parameters.get("keymap");
        if(iniFileName == null) iniFileName = KEYMAP_INI;

        // The param file is looked up under the requested name, before any fallback to
        // DEFAULT_KEYMAP_INI.
        UParamFile file = DeviceHelper.me().getParamFile("KEYMAPPER", iniFileName);

        AssetManager assetManager = context.getResources().getAssets();
        InputStream inputStream = null;
        try {
            // This only checks that the asset exists. When it is absent, the INI path and the
            // logged name switch to DEFAULT_KEYMAP_INI.
            assetManager.open(iniFileName).close();
        } catch (IOException ex){
            // Asset does not exist
            iniFileName = DEFAULT_KEYMAP_INI;
        }
        try {
            // An existing param file takes precedence over any INI asset.
            if (file.isExists()) {
                LOG.trace("Loading KeyMap from PARAM file {}", iniFileName);
                processParam(file);
            }  else {
                LOG.trace("Loading KeyMap from INI file {}", iniFileName);
                inputStream = context.getAssets().open(iniFileName);
                Properties properties = new Properties();
                properties.load(inputStream);
                mIniFileName = iniFileName;
                processIni(properties); // Parse Keymap
            }
        } catch (Exception ex) {
            LOG.error("Error Parsing KeyMap file, using default mapping.", ex);
            // Any failure, including one halfway through parsing, drops the partly built map and
            // restores the default working key ids.
            reset();
        }
        finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ex2) { }
        }
    }

    /**
     * Load the mapping from an INI file
     * @param fileToLoad Handle to the INI file
     * @throws IOException Something goes wrong when reading INI file
     */
    public void load(File fileToLoad) throws IOException {
        // Try to read the INI mapping
        try (FileInputStream inputStream = new FileInputStream(fileToLoad)) {
            // A load replaces the whole map. Working key ids absent from the INI keep their
            // current values.
            mIniFileName = fileToLoad.getName();
            // Parse Keymap
            Properties properties = new Properties();
            properties.load(inputStream);
            processIni(properties);

        }
    }

    public void load(String key, InputStream stream) throws IOException {
        mIniFileName = key;
        Properties properties = new Properties();
        properties.load(stream);
        processIni(properties);
    }

    /**
     * Reset to the initial internal mapping, without a key map.
     */
    private void reset() {
        // With mMap null, key() computes ids instead of looking them up.
        mMap = null;
        wkPIN = PIN_SESSION_KEY;
        wkDATA = DATA_SESSION_KEY;
        wkSECURE = 0;
        mKeyMapInfo = DEFAULT_MAP;
    }

    /**
     * Load the key mapping from a param file.
     */
    private void processParam(UParamFile file) throws RemoteException {
        LOG.trace("KeyMapper.processParam");
        // Load keymap

        mMap = new HashMap<>();
        // Empty strings are treated as absent. Only TDES entries are read, so DES_MKSK and
        // DES_DUKPT lookups find nothing in the map.
        mKeyMapInfo = PARAM_MAP;

        String wkSecure = file.getString(WK_3DES_SECURE, "");
        if (wkSecure != null && !wkSecure.isEmpty()) {
            wkSECURE = Integer.parseInt(wkSecure);
        }

        String wkPin = file.getString(WK_3DES_PIN, "");
        if (wkPin != null && !wkPin.isEmpty()) wkPIN = Integer.parseInt(wkPin);

        String wkBlock = file.getString(WK_3DES_BLOCK, "");
        if (wkBlock != null && !wkBlock.isEmpty()) wkDATA = Integer.parseInt(wkBlock);

        // Load Mkeys Pin
        String mPin = file.getString(MK_3DES_PIN, "");
        if (mPin != null && !mPin.isEmpty())
            processKey(mPin, TYPE_PIN, TDES_MKSK);
        // Load Mkeys Block
        String mBlock = file.getString(MK_3DES_BLOCK, "");
        if (mBlock != null && !mBlock.isEmpty())
            processKey(mBlock, TYPE_DATA, TDES_MKSK);
        // Load DUKPT PIN
        String dukPin = file.getString(DUKPT_3DES_PIN, "");
        if (dukPin != null && !dukPin.isEmpty())
            processKey(dukPin, TYPE_PIN, TDES_DUKPT);
        // Load DUKPT Block
        String dukBlock = file.getString(DUKPT_3DES_BLOCK, "");
        if (dukBlock != null && !dukBlock.isEmpty()) {
            processKey(dukBlock, TYPE_DATA, TDES_DUKPT);
        }
    }

    private void processIni(Properties properties) {
        LOG.trace("KeyMapper.processIni({})", mIniFileName);

        // Load virtual working keys

        mMap = new HashMap<>();
        mKeyMapInfo = mIniFileName;

        String wkSecure = properties.getProperty(WK_3DES_SECURE);
        if (wkSecure != null && !wkSecure.isEmpty()) {
            wkSECURE = Integer.parseInt(wkSecure);
        }

        String wkPin = properties.getProperty(WK_3DES_PIN);
        if (wkPin != null && !wkPin.isEmpty()) {
            wkPIN = Integer.parseInt(wkPin);
        }

        String wkBlock = properties.getProperty(WK_3DES_BLOCK);
        if (wkBlock != null && !wkBlock.isEmpty()){
            wkDATA = Integer.parseInt(wkBlock);
        }

        // Load Mkeys Pin
        String mPin = properties.getProperty(MK_3DES_PIN);
        if (mPin != null && !mPin.isEmpty()) {
            processKey(mPin, TYPE_PIN, TDES_MKSK);
        }
        // Load Mkeys Block
        String mBlock = properties.getProperty(MK_3DES_BLOCK);
        if (mBlock != null && !mBlock.isEmpty()) {
            processKey(mBlock, TYPE_DATA, TDES_MKSK);
        }
        // Load DUKPT PIN
        String dukPin = properties.getProperty(DUKPT_3DES_PIN);
        if (dukPin != null && !dukPin.isEmpty()) {
            processKey(dukPin, TYPE_PIN, TDES_DUKPT);
        }
        // Load DUKPT Block
        String dukBlock = properties.getProperty(DUKPT_3DES_BLOCK);
        if (dukBlock != null && !dukBlock.isEmpty()) {
            processKey(dukBlock, TYPE_DATA, TDES_DUKPT);
        }
    }

    /**
     * Parse the key portion of an INI file and add it to the MAP.
     *
     * @param keyString List of 0 or more keys
     * @param type Type of key loaded
     * @param mode Mode of key loaded
     */
    private void processKey(String keyString, int type, int mode) {
        // Entries are separated by ';', and the slot is the position in the list. Empty entries
        // still use up a slot: "10;;12" binds slot 0 to 10 and slot 2 to 12.
        String[] bindings = keyString.split("\\;");
        for (int index = 0; index < bindings.length; index++) {
            String binding = bindings[index].trim();
            if (!binding.isEmpty()) {
                KeyInformation ki = new KeyInformation(index, type, mode);
                // mRegionId and mKAPId are unboxed here; every constructor leaves them non-null.
                KeyLocation kl = new KeyLocation(binding, mRegionId, mKAPId);
                LOG.debug("KeyMapper.processKey({}, {}): {} -> {}", type, mode, ki, kl);
                mMap.put(ki, kl);
            }
        }
    }

    /**
     * Retrieves key handle for operation
     *
     * @param slot Key slot
     * @param dataMode Mode used in operation
     * @param keyType Key type used
     * @return Key handle or negative for error
     */
    public int key(int slot, int dataMode, int keyType) {
        // Normalize
        if (dataMode == TYPE_SECURE) dataMode = TYPE_DATA;
        // Initial stage (no map)
        if (mMap == null) {
            // First PIN key will be 5, first data key will be 6
            return INIT + slot * 2 + dataMode;
        }
        // Search map
        KeyInformation info = new KeyInformation(slot, dataMode, keyType);
        // keyType matters only for this lookup. Without a map, slot 1 gives 7 for PIN and 8 for
        // data, whatever keyType is.
        KeyLocation location = mMap.get(info);
        if (location == null){
            LOG.error("{} does not exist in KeyMap", info);
            // A negative result means no binding, so callers must check for it.
            return -1;
        }
        return location.id;
    }

    /**
     * Retrieves WK Alias for type Operation
     *
     * @param type Type of operation that requires key, check DATA constants.
     * @return int idenficacao of virtual key.
     */
    public int workingKey(int type) {
        // Unlike key(), TYPE_SECURE keeps its own working key here; any other type throws.
        switch (type) {
            case TYPE_PIN:
                return wkPIN;
            case TYPE_DATA:
                return wkDATA;
            case TYPE_SECURE:
                return wkSECURE;
            default:
                throw new IllegalArgumentException();
        }
    }

    public int getMode() {
        try {
            // -1 marks the mode as not yet read. Once read, the device is not queried again.
            if (this.mode != -1) {
                LOG.trace("KeyMapper.getMode(): returning cached {}", this.mode);
                return this.mode;
            }
            this.mode = DeviceHelper.me().getDeviceManager().getDeviceInfo().getMode();
            LOG.trace("KeyMapper.getMode() = {}", this.mode);
            return this.mode;
        } catch (Exception ex) {
            LOG.error("KeyMapper.getMode(): " + ex.getMessage() + "; returning 1 (NORMAL_STATE)", ex);
            // The fallback is cached too, so a failed read is not retried.
            return this.mode = 1;
        }
    }

    /**
     * Converts a key mode to GL Key Select value
     * @param keyType Key type
     * @return GL Key select type
     */
    protected int modeToKS(int keyType) {
        // Both MKSK types map to ENC_TDES. Every other value, DUKPT or unknown, yields 1.
        if (keyType == DES_MKSK || keyType == TDES_MKSK) {
            return ENC_TDES;
        } else return 1;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "KeyMapper{ %s: %s }",
                mKeyMapInfo,
                mMap == null? "<no map>" : Integer.toString(mMap.size()));
    }

    /**
     * Map key whose equality covers slot, type and mode; hashCode combines the same three fields.
     */
    class KeyInformation {
        int slot;
        int type;
        int mode;

        KeyInformation(int slot, int type, int mode) {
            this.slot = slot;
            this.type = type;
            this.mode = mode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KeyInformation that = (KeyInformation) o;
            return slot == that.slot &&
                    type == that.type &&
                    mode == that.mode;
        }

        @Override
        public int hashCode() {
            int repr = slot;
            repr = 31 * repr + type;
            return 31 * repr + mode;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "KeyInformation{ slot=%d, type=%d, mode=%d }", slot, type, mode);
        }
    }

    class KeyLocation {
        int region;
        int kap;
        int id;

        KeyLocation(String definition, int defaultRegion, int defaultKAP) {
            // The format is "id[:kap[:region]]", kap before region. "5:2:1" gives id 5, kap 2,
            // region 1, and missing parts take the defaults. A non-numeric part throws
            // NumberFormatException.
            String parts[] = definition.split("\\:");
            if (parts.length > 0) id = Integer.parseInt(parts[0]);

            // Mode 3 is the mock-up mode
            if(KeyMapperCommon.this.getMode() != 3) {
                if (parts.length > 1) kap = Integer.parseInt(parts[1]);
                else kap = defaultKAP;

                if (parts.length > 2) region = Integer.parseInt(parts[2]);
                else region = defaultRegion;
            }
            else {
                // In mode 3, any kap or region given in the entry is ignored.
                region = kap = 0;
            }
        }

        /**
         * This constructor takes region, kap, id, the reverse of the text format's order.
         */
        public KeyLocation(int region, int kap, int id) {
            this.region = region;
            this.kap = kap;
            this.id = id;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "KeyLocation{ region=%d, kapID=%d, keyID=%d }", region, kap, id);
        }
    }

}
