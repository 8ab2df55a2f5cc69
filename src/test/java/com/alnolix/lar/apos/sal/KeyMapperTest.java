/*
 * Tests how KeyMapper picks a key slot, a pinpad and a working key for each key index, key type
 * and TDES mode. Each test binds a fresh service through ApiService, builds a mapper from a
 * parameter map, and checks one source of the map: a parameter file held by the service, the INI
 * asset named by keymap, a file or stream given to load, or, with none of these, a formula. A key
 * of -1 means nothing is bound.
 */
package com.alnolix.lar.apos.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.apos.ApiService;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyMapperTest {

    private static final int PIN = KeyMapperCommon.TYPE_PIN, DATA = KeyMapperCommon.TYPE_DATA;
    private static final int MKSK = KeyMapperCommon.TDES_MKSK, DUKPT = KeyMapperCommon.TDES_DUKPT;

    private UDeviceService device(int mode) {
        UDeviceService service = new UDeviceService("APOS A8", "SN1", "1.0", mode);
        service.kap(new KAPId(1, 2));
        return ApiService.bind(service);
    }

    /**
     * Parameters are the application context, keymap when it is not null, then the entries of more
     * taken as name-value pairs, so more must have an even length.
     */
    private static KeyMapper mapper(String keymap, Object... more) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("context", RuntimeEnvironment.getApplication());
        if (keymap != null) parameters.put("keymap", keymap);
        for (int i = 0; i < more.length; i += 2) parameters.put((String) more[i], more[i + 1]);
        return new KeyMapper(parameters);
    }

    @Test
    public void paramFileComesBeforeTheIniAsset() {
        Properties param = new Properties();
        param.setProperty("MK_3DES_PIN", "40");
        // The file sets 40 where the asset alone gives index 0 the value 10, and index 2, which is
        // 12 from the asset, turns to -1. So the file is used instead of the asset, not merged
        // with it.
        device(1).putParamFile("KEYMAPPER", "TEST_KEYMAP.INI", param);
        KeyMapper mapper = mapper("TEST_KEYMAP.INI");
        assertEquals(40, mapper.key(0, PIN, MKSK));
        assertEquals(-1, mapper.key(2, PIN, MKSK));
    }

    @Test
    public void iniAssetBindsSlotsAndKapsAndWorkingKeys() throws Exception {
        UDeviceService service = device(1);
        // Key 20 goes only under KAP (1, 3), which the checks below show is where index 0's DATA
        // pinpad lives, not its PIN one.
        service.kap(new KAPId(1, 3)).putKey(20, new byte[16]);
        KeyMapper mapper = mapper("TEST_KEYMAP.INI");
        assertEquals(10, mapper.key(0, PIN, MKSK));
        assertEquals(-1, mapper.key(1, PIN, MKSK));
        assertEquals(12, mapper.key(2, PIN, MKSK));
        assertEquals(30, mapper.key(0, PIN, DUKPT));
        assertEquals(20, mapper.key(0, KeyMapperCommon.TYPE_SECURE, MKSK));
        assertTrue(mapper.pinpad(0, DATA, MKSK).isKeyExist(20));
        assertFalse(mapper.pinpad(0, PIN, MKSK).isKeyExist(20));
        assertEquals(7, mapper.workingKey(PIN));
        assertEquals(4, mapper.workingKey(DATA));
        assertEquals(0, mapper.workingKey(KeyMapperCommon.TYPE_SECURE));
        assertThrows(IllegalArgumentException.class, () -> mapper.workingKey(5));
    }

    @Test
    public void withoutParamFileOrAssetTheFormulaGivesKeys() {
        device(1);
        KeyMapper mapper = mapper(null);
        assertEquals(7, mapper.key(1, PIN, DUKPT));
        assertEquals(8, mapper.key(1, DATA, MKSK));
        assertEquals(6, mapper.key(0, KeyMapperCommon.TYPE_SECURE, MKSK));
        assertEquals("KeyMapper{ Interno: <no map> }", mapper.toString());
    }

    @Test
    public void loadReplacesTheMapFromAFileOrAStream() throws Exception {
        device(1);
        KeyMapper mapper = mapper(null);
        File ini = File.createTempFile("keymap", ".ini");
        // The value is a semicolon-separated list by key index: the empty first entry leaves index
        // 0 at -1 and gives index 1 the slot 33.
        Files.write(ini.toPath(), "MK_3DES_PIN=;33\n".getBytes());
        mapper.load(ini);
        assertEquals(33, mapper.key(1, PIN, MKSK));
        assertEquals(-1, mapper.key(0, PIN, MKSK));
        // The stream replaces the whole map, so the PIN mapping loaded from the file is gone.
        mapper.load("stream", new ByteArrayInputStream("MK_3DES_BLOCK=44\nWK_3DES_BLOCK=9\n".getBytes()));
        assertEquals(44, mapper.key(0, DATA, MKSK));
        assertEquals(-1, mapper.key(1, PIN, MKSK));
        assertEquals(9, mapper.workingKey(DATA));
        assertEquals("KeyMapper{ stream: 1 }", mapper.toString());
    }

    @Test
    public void mockUpModeForcesKapZero() throws Exception {
        UDeviceService service = device(3);
        service.kap(new KAPId(0, 0)).putKey(20, new byte[16]);
        // Mode 3 overrides the region and KAP parameters: key 20 is found because the pinpad uses
        // KAP (0, 0).
        KeyMapper mapper = mapper("TEST_KEYMAP.INI", "region", 5, "kap", 6);
        assertTrue(mapper.pinpad(0, DATA, MKSK).isKeyExist(20));
    }

    @Test
    public void missingBindingGivesNoKeyAndNoPinpad() {
        device(1);
        KeyMapper mapper = mapper("TEST_KEYMAP.INI");
        assertEquals(-1, mapper.key(1, PIN, MKSK));
        assertNull(mapper.pinpad(1, PIN, MKSK));
    }
}
