/*
 * Tests the Pinpad command layer against a simulated device service under Robolectric. Each test
 * builds a Pinpad from the properties map and callbacks, opens it, and sends commands whose
 * immediate result codes are asserted. Asynchronous commands deliver a PinpadOutput through
 * results::add, and next() waits for it. The @Before method gives every test fresh keys and the
 * same device identity. Cryptographic outputs are checked by recomputing them with JCE triple DES
 * or RSA.
 */
package com.alnolix.lar.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.apos.ApiService;
import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.cardreader.Card;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PinpadTest {

    /**
     * Double-length triple DES key put into slots 5 and 6, and used by tdes() to decrypt ENC_WK
     * and to derive the expected key check value.
     */
    private static final byte[] MASTER = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
    /**
     * Working key in encrypted form: decrypting it under MASTER gives the clear key the tests use
     * to check encryptBuffer and getPIN results.
     */
    private static final String ENC_WK = "00112233445566778899AABBCCDDEEFF";
    /**
     * Table timestamp: loadAidTable loads tables under it, and getCard expects the same value
     * inside its input, returning 20 when it differs.
     */
    private static final String TS = "2612170001";
    /**
     * getCard input with TS embedded, so replacing TS alone makes a stale-table request. One test
     * replaces the final "00" with a count "01" and one four-digit entry.
     */
    private static final String GCR = "00" + "99" + "000000001000" + "261217" + "143000" + TS + "00";
    /**
     * goOnChip input; "008" counts the eight hex characters of the tag list 9F26 9F36, and those
     * two tags come back TLV-encoded in the goOnChip output.
     */
    private static final String GOC = "000000001000" + "000000000000" + "0" + "0" + "1" + "00" + ENC_WK + "1" + "000001F4"
            + "008" + "9F269F36" + "000";
    /**
     * getPIN input: it carries ENC_WK and the PAN 5413330089010434 with length 16, padded to 19,
     * which the ISO-0 check below XORs into the PIN block. It ends with one message entry: min 04,
     * max 12 and a 32-character text.
     */
    private static final String GPN = "1" + "00" + ENC_WK + "16" + String.format("%-19s", "5413330089010434") + "1" + "04"
            + "12" + String.format("%-32s", "SENHA");

    /**
     * Blocking queue because outputs come from whatever thread the Pinpad completes on; next()
     * polls it with a timeout.
     */
    private final LinkedBlockingQueue<PinpadOutput> results = new LinkedBlockingQueue<>();
    /**
     * Every text passed to onShowMessage, plus the marker "aborted" added by onAbort, so tests can
     * assert on the last message shown.
     */
    private final List<String> screen = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private UDeviceService device;
    /**
     * When set, onShowMessage and onShowPinEntry throw, letting a test check that callback
     * failures do not change a command's result.
     */
    private boolean throwing;

    private final PinpadCallbacks callbacks = new PinpadCallbacks() {
        @Override
        public void onShowMessage(int id, String message) {
            // The message is recorded before the possible throw, so the display test still sees
            // the text even when the callback fails.
            screen.add(message);
            if (throwing) throw new IllegalStateException("app failed");
        }

        @Override
        public int onShowPinEntry(String message, long amount, int digits) {
            if (throwing) throw new IllegalStateException("app failed");
            return 0;
        }

        @Override
        public void onAbort() {
            screen.add("aborted");
        }
    };

    /**
     * Runs before every test: the device reports model "APOS A8", firmware "FW2" and serial
     * "SN77", which getInfo("00") returns at fixed offsets. Both slots get MASTER and the same
     * DUKPT initial key and KSN, so getDUKPT("300") returns that KSN unchanged.
     */
    @Before
    public void device() {
        device = new UDeviceService("APOS A8", "SN77", "FW2", 1);
        UPinpad.Keys keys = device.kap(new KAPId(1, 1));
        keys.putKey(5, MASTER);
        keys.putKey(6, MASTER);
        for (int id : new int[] {5, 6}) {
            keys.putDukptKey(id, BytesUtil.hexString2Bytes("6AC292FAA1315B4D858AB3A3D7D5933A"),
                    BytesUtil.hexString2Bytes("FFFF9876543210E00000"));
        }
        // Registering the device and setting the build model to the same name lets Pinpad.create
        // accept it when no device-type property is given.
        ApiService.register(device);
        ShadowBuild.setModel("APOS A8");
        properties.put("context", RuntimeEnvironment.getApplication());
    }

    /**
     * Runs open() on a separate thread and joins it; the one-element array carries the return code
     * out of the lambda, and anything other than 0 fails the test.
     */
    private Pinpad open() throws Exception {
        Pinpad pinpad = Pinpad.create(properties, callbacks);
        int[] rc = new int[1];
        Thread thread = new Thread(() -> rc[0] = pinpad.open());
        thread.start();
        thread.join();
        assertEquals(0, rc[0]);
        return pinpad;
    }

    /**
     * Returns null if no output arrives within 10 seconds, so a missing callback shows up as a
     * failed assertion or a null dereference in the caller.
     */
    private PinpadOutput next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Expands a 16-byte key to the 24-byte K1K2K1 form by appending its first 16 hex characters (8
     * bytes): 32 + 16 hex = 24 bytes. ECB without padding, so data must be a multiple of 8 bytes.
     */
    private static byte[] tdes(byte[] key, int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(BytesUtil.hexString2Bytes(
                BytesUtil.bytes2HexString(key) + BytesUtil.bytes2HexString(key).substring(0, 16)), 24), "DESede"));
        return cipher.doFinal(data);
    }

    private void loadAidTable(Pinpad pinpad) {
        // One AID record of 57 characters: 9 digits of fields ending with "07", the AID length in
        // bytes (14 hex digits), then the AID zero-padded to 32 and the label padded to 16. The
        // "057" before it in tableLoadRec is that length.
        String aid = "1" + "01" + "02" + "01" + "07" + String.format("%-32s", "A0000000041010").replace(' ', '0')
                + String.format("%-16s", "MASTER");
        assertEquals(0, pinpad.tableLoadInit("00" + TS));
        assertEquals(0, pinpad.tableLoadRec("01" + "057" + aid));
        assertEquals(0, pinpad.tableLoadEnd());
    }

    /**
     * Chip card built from a tag map; tag 8E is eight zero bytes of amounts followed by one CVM
     * rule, so the rule argument picks the cardholder verification path. "4321" matches the PIN
     * keyed in the offline-PIN test.
     */
    private Card chipCard(String cvmRule) {
        Map<String, String> tags = new HashMap<>();
        tags.put("4F", "A0000000041010");
        tags.put("5A", "5413330089010434");
        tags.put("57", "5413330089010434D2512201F");
        tags.put("5F24", "251231");
        tags.put("8E", "0000000000000000" + cvmRule);
        tags.put("9F26", "1122334455667788");
        tags.put("9F36", "0042");
        return Card.chip(tags, "4321");
    }

    /**
     * Loads the AID table first, because getCard needs tables loaded under TS, then presents the
     * card and waits for the getCard output.
     */
    private PinpadOutput readChipCard(Pinpad pinpad, Card card) throws Exception {
        loadAidTable(pinpad);
        device.getCardReader().present(card);
        assertEquals(0, pinpad.getCard(GCR, results::add));
        return next();
    }

    /**
     * device-type 1 is accepted even on an unknown model, and 2 is refused even on a matching
     * model. Without the property the build model decides: APOS A8 and DX8000 pass, OTHER does
     * not.
     */
    @Test
    public void checkAcceptsTheDeviceByTypeOrModel() {
        properties.put("device-type", 1);
        ShadowBuild.setModel("OTHER");
        assertNotNull(Pinpad.create(properties, callbacks));
        properties.put("device-type", 2);
        ShadowBuild.setModel("APOS A8");
        assertNull(Pinpad.create(properties, callbacks));
        properties.remove("device-type");
        ShadowBuild.setModel("DX8000");
        assertNotNull(Pinpad.create(properties, callbacks));
        ShadowBuild.setModel("OTHER");
        assertNull(Pinpad.create(properties, callbacks));
    }

    /**
     * Commands on a never-opened pinpad return 15, and a second open returns 14. close(text) shows
     * its text, a second close returns 15, and getKey and ownerLock1 after close return 17.
     */
    @Test
    public void openCloseAndCommandsWhileClosed() throws Exception {
        Pinpad closed = Pinpad.create(properties, callbacks);
        assertEquals(15, closed.display("HELLO"));
        assertEquals(15, closed.getInfo("00").getResultCode());
        Pinpad pinpad = open();
        int[] again = new int[1];
        Thread thread = new Thread(() -> again[0] = pinpad.open());
        thread.start();
        thread.join();
        assertEquals(14, again[0]);
        assertEquals(0, pinpad.close("ATE LOGO"));
        assertEquals("ATE LOGO", screen.get(screen.size() - 1));
        assertEquals(15, pinpad.close());
        assertEquals(17, pinpad.getKey(results::add));
        assertEquals(17, pinpad.ownerLock1(""));
    }

    /**
     * displayEx("ab") comes back as 40. With throwing callbacks, display still returns 0, and the
     * 24-character text is split after 16 characters into "A MESSAGE LONGER" and " THAN 16".
     */
    @Test
    public void protectorTurnsFailuresInto40AndSwallowsCallbackErrors() throws Exception {
        Pinpad pinpad = open();
        assertEquals(40, pinpad.displayEx("ab"));
        throwing = true;
        assertEquals(0, pinpad.display("A MESSAGE LONGER THAN 16"));
        assertEquals("A MESSAGE LONGER\n THAN 16", screen.get(screen.size() - 1));
    }

    /**
     * Layout of getInfo("00"): 100 characters with the model at 20-39, firmware at 40-60 and
     * serial from 80, each space-padded. A request one digit long returns 11.
     */
    @Test
    public void getInfoLayouts() throws Exception {
        Pinpad pinpad = open();
        String info = pinpad.getInfo("00").getData();
        assertEquals(100, info.length());
        assertEquals("APOS A8", info.substring(20, 39).trim());
        assertEquals("FW2", info.substring(40, 60).trim());
        assertEquals("SN77", info.substring(80).trim());
        assertEquals("EMV 4.3 1.0.0", pinpad.getInfo("02").getData().substring(0, 20).trim());
        assertEquals(11, pinpad.getInfo("0").getResultCode());
    }

    /**
     * A record before tableLoadInit returns 10, and a malformed init returns 11. The timestamp
     * reads as ten zeros until tables are loaded and keeps TS across close and a new open.
     */
    @Test
    public void tablesLoadAndOutliveARestart() throws Exception {
        Pinpad pinpad = open();
        assertEquals(10, pinpad.tableLoadRec("00"));
        assertEquals(11, pinpad.tableLoadInit("00ABC"));
        assertEquals("0000000000", pinpad.getTimeStamp("01").getData());
        loadAidTable(pinpad);
        pinpad.close();
        assertEquals(TS, open().getTimeStamp("01").getData());
    }

    /**
     * Mode 1 output must equal the data encrypted under the working key decrypted from ENC_WK. The
     * DUKPT output starts with the KSN, counter advanced from E00000 to E00001, followed by "016".
     * Index 09 returns 42, and non-digit index "XX" returns 11.
     */
    @Test
    public void encryptBufferUnderWorkingKeyAndDukpt() throws Exception {
        Pinpad pinpad = open();
        PinpadOutput out = pinpad.encryptBuffer("100" + ENC_WK + "1122334455667788");
        byte[] workingKey = tdes(MASTER, Cipher.DECRYPT_MODE, BytesUtil.hexString2Bytes(ENC_WK));
        assertEquals(BytesUtil.bytes2HexString(tdes(workingKey, Cipher.ENCRYPT_MODE,
                BytesUtil.hexString2Bytes("1122334455667788"))), out.getData());
        out = pinpad.encryptBuffer("3000" + "016" + "1122334455667788");
        assertEquals("FFFF9876543210E00001016", out.getData().substring(0, 23));
        assertEquals(42, pinpad.encryptBuffer("109" + ENC_WK + "1122334455667788").getResultCode());
        assertEquals(11, pinpad.encryptBuffer("1XX" + ENC_WK + "1122334455667788").getResultCode());
    }

    /**
     * "100" returns a KCV: the first 6 hex digits of MASTER encrypting eight zero bytes, then
     * zeros to 20 characters. "300" returns the KSN, and malformed input comes back tagged GDU
     * with 11.
     */
    @Test
    public void getDukptGivesKcvOrKsn() throws Exception {
        Pinpad pinpad = open();
        String kcv = BytesUtil.bytes2HexString(tdes(MASTER, Cipher.ENCRYPT_MODE, new byte[8])).substring(0, 6);
        assertEquals(kcv + "00000000000000", pinpad.getDUKPT("100").getData());
        assertEquals("FFFF9876543210E00000", pinpad.getDUKPT("300").getData());
        PinpadOutput bad = pinpad.getDUKPT("3X0");
        assertEquals("GDU 11", bad.getCommand() + " " + bad.getResultCode());
    }

    /**
     * ISO-0 check: the PIN field 04 1234 padded with F is XORed with 0000 plus the 12 rightmost
     * PAN digits excluding the check digit. For 5413330089010434 those are 333008901043. Pressing
     * cancel instead completes with 13.
     */
    @Test
    public void getPinGivesAnIso0BlockUnderTheWorkingKey() throws Exception {
        Pinpad pinpad = open();
        device.press('1', '2', '3', '4', UPinpad.KEY_ENTER);
        assertEquals(0, pinpad.getPIN(GPN, results::add));
        PinpadOutput out = next();
        byte[] workingKey = tdes(MASTER, Cipher.DECRYPT_MODE, BytesUtil.hexString2Bytes(ENC_WK));
        byte[] clear = tdes(workingKey, Cipher.DECRYPT_MODE, BytesUtil.hexString2Bytes(out.getData().substring(0, 16)));
        assertEquals(new BigInteger("041234FFFFFFFFFF", 16).xor(new BigInteger("0000333008901043", 16)),
                new BigInteger(1, clear));
        device.press(UPinpad.KEY_CANCEL);
        assertEquals(0, pinpad.getPIN(GPN, results::add));
        assertEquals(13, next().getResultCode());
    }

    /**
     * abort() while getPIN waits for keys completes the pending command with result 13 under
     * command name GPN.
     */
    @Test
    public void abortDuringGetPinGivesGpn13() throws Exception {
        Pinpad pinpad = open();
        assertEquals(0, pinpad.getPIN(GPN, results::add));
        pinpad.abort();
        PinpadOutput out = next();
        assertEquals("GPN 13", out.getCommand() + " " + out.getResultCode());
    }

    /**
     * A changed timestamp returns 20 and a two-character input 11. The swipe output starts "00"
     * "0" "99" "00" "00". Offset 233 (9+78+39+107) holds the length 16 and the PAN padded to 19.
     * The output ends with service code 101, the name padded to 26 and "251200". The reader holds
     * no card afterwards.
     */
    @Test
    public void getCardReadsASwipeAndRefusesStaleTablesAndBadInput() throws Exception {
        Pinpad pinpad = open();
        loadAidTable(pinpad);
        assertEquals(20, pinpad.getCard(GCR.replace(TS, "2612170002"), results::add));
        assertEquals(11, pinpad.getCard("00", results::add));
        device.getCardReader().present(Card.magnetic("B4111111111111111^TESTE/CARTAO^2512101", "4111111111111111=2512101", ""));
        assertEquals(0, pinpad.getCard(GCR, results::add));
        String out = next().getData();
        assertEquals("00" + "0" + "99" + "00" + "00", out.substring(0, 9));
        assertEquals("164111111111111111   ", out.substring(9 + 78 + 39 + 107, 9 + 78 + 39 + 107 + 21));
        assertTrue(out.endsWith("101" + String.format("%-26s", "TESTE/CARTAO") + "251200"));
        assertNull(device.getCardReader().getCard());
    }

    /**
     * resumeGetCard with no interrupted getCard returns 10. After an abort (13, with onAbort
     * called), resume restarts the search, and a later swipe completes it with 0.
     */
    @Test
    public void abortDuringGetCardGives13AndResumeSearchesAgain() throws Exception {
        Pinpad pinpad = open();
        assertEquals(10, pinpad.resumeGetCard());
        loadAidTable(pinpad);
        assertEquals(0, pinpad.getCard(GCR, results::add));
        pinpad.abort();
        assertEquals(13, next().getResultCode());
        assertTrue(screen.contains("aborted"));
        assertEquals(0, pinpad.resumeGetCard());
        device.getCardReader().present(Card.magnetic("", "4111111111111111=2512101", ""));
        assertEquals(0, next().getResultCode());
    }

    /**
     * goOnChip and changeParameter before a chip read return 10. The read output ends with 0102,
     * the record's two-digit fields after its leading digit. The goOnChip output carries "032": 16
     * bytes of 9F26 (3+8) and 9F36 (3+2). genericCmd and finishChip return the same TLV, and a
     * second finishChip returns 10.
     */
    @Test
    public void chipTransactionWithOnlinePin() throws Exception {
        Pinpad pinpad = open();
        assertEquals(10, pinpad.goOnChip(GOC, results::add));
        assertEquals(10, pinpad.changeParameter("000000002000"));
        PinpadOutput card = readChipCard(pinpad, chipCard("4203"));
        assertEquals("030010102", card.getData().substring(0, 9));
        assertEquals(0, pinpad.changeParameter("000000002000"));
        device.press('1', '2', '3', '4', UPinpad.KEY_ENTER);
        assertEquals(0, pinpad.goOnChip(GOC, results::add));
        String out = next().getData();
        assertEquals("20001", out.substring(0, 5));
        assertNotEquals("0000000000000000", out.substring(5, 21));
        assertEquals("0329F260811223344556677889F36020042000", out.substring(41));
        assertEquals(0, pinpad.genericCmd("03" + "006" + "  " + "9F36", results::add));
        assertEquals("0109F36020042", next().getData());
        assertEquals("0" + "0109F36020042" + "000", pinpad.finishChip("00" + "000" + "0049F36" + "000").getData());
        assertEquals(10, pinpad.finishChip("00000000000").getResultCode());
    }

    /**
     * CVM rule 0303 with PIN 4321 gives an output starting 21100. A card whose AID A0000000031010
     * is not in the loaded table makes getCard complete with 22.
     */
    @Test
    public void chipTransactionWithOfflinePinAndSignatureAndUnknownAid() throws Exception {
        Pinpad pinpad = open();
        readChipCard(pinpad, chipCard("0303"));
        device.press('4', '3', '2', '1', UPinpad.KEY_ENTER);
        assertEquals(0, pinpad.goOnChip(GOC, results::add));
        assertEquals("21100", next().getData().substring(0, 5));
        Card unknown = chipCard("1F03");
        unknown.tags.put("4F", "A0000000031010");
        device.getCardReader().present(unknown);
        assertEquals(0, pinpad.getCard(GCR, results::add));
        assertEquals(22, next().getResultCode());
    }

    /**
     * Loads two records in one tableLoadRec ("02"). The candidate entry "0205" in the getCard
     * input makes the output name the second record's 02 and 05.
     */
    @Test
    public void getCardPicksTheAidRecordTheCandidateListNames() throws Exception {
        Pinpad pinpad = open();
        String aid = "07" + String.format("%-32s", "A0000000041010").replace(' ', '0') + String.format("%-16s", "MASTER");
        assertEquals(0, pinpad.tableLoadInit("00" + TS));
        assertEquals(0, pinpad.tableLoadRec("02" + "057" + "1010201" + aid + "057" + "1020501" + aid));
        assertEquals(0, pinpad.tableLoadEnd());
        device.getCardReader().present(chipCard("1F03"));
        assertEquals(0, pinpad.getCard(GCR.substring(0, GCR.length() - 2) + "01" + "0205", results::add));
        assertEquals("030010205", next().getData().substring(0, 9));
    }

    /**
     * With ENTER pressed, checkEvent "1000" gives "000", and "0020" gives "3". chipDirect without
     * a card returns 43. After a card is inserted, "0010" gives "2", and a SELECT of the
     * Mastercard AID returns length 026, the FCI and 9000. A first field of "90" returns 11.
     */
    @Test
    public void checkEventRemoveCardAndChipDirect() throws Exception {
        Pinpad pinpad = open();
        device.press(UPinpad.KEY_ENTER);
        assertEquals(0, pinpad.checkEvent("1000", results::add));
        assertEquals("000", next().getData());
        assertEquals(0, pinpad.checkEvent("0020", results::add));
        assertEquals("3", next().getData());
        assertEquals(43, pinpad.chipDirect("00" + "004" + "0084" + "0" + String.format("%-32s", ""), results::add));
        device.getCardReader().present(chipCard("1F03"));
        assertEquals(0, pinpad.checkEvent("0010", results::add));
        assertEquals("2", next().getData());
        assertEquals(0, pinpad.chipDirect("00" + "026" + "00A4040007A000000004101000" + "0" + String.format("%-32s", ""),
                results::add));
        assertEquals("026" + "6F098407A0000000041010" + "9000", next().getData());
        assertEquals(11, pinpad.chipDirect("90" + "004" + "0084" + "0" + String.format("%-32s", ""), results::add));
        assertEquals(0, pinpad.removeCard(String.format("%-32s", "RETIRE O CARTAO"), results::add));
        // removeCard must not complete while the card is still present; the 200 ms poll must come
        // back empty before the card is taken out.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
        device.getCardReader().remove();
        assertEquals(0, next().getResultCode());
    }

    /**
     * Key check request "02" answers "003100", command "09" returns 18, and inputs that are too
     * short or carry a non-digit length "0A6" return 11.
     */
    @Test
    public void genericKeyCheckTable() throws Exception {
        Pinpad pinpad = open();
        assertEquals(0, pinpad.genericCmd("02" + "008" + "  " + "1" + "0" + "00" + "02", results::add));
        assertEquals("003100", next().getData());
        assertEquals(18, pinpad.genericCmd("09" + "006" + "  " + "9F26", results::add));
        assertEquals(11, pinpad.genericCmd("03", results::add));
        assertEquals(11, pinpad.genericCmd("03" + "0A6" + "  " + "9F26", results::add));
    }

    @Test
    public void defineWorkingKeyPanBothLayoutsThenSecureMode() throws Exception {
        Pinpad pinpad = open();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // toByteArray gives 129 bytes for a 1024-bit modulus, a leading zero then 128 modulus
        // bytes, so the range 1..129 keeps exactly the modulus. It is followed by exponent 010001.
        PinpadOutput out = pinpad.defineWKPAN("0" + BytesUtil.bytes2HexString(Arrays.copyOfRange(key.getModulus().toByteArray(), 1, 129))
                + "010001");
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Raw RSA decryption of the returned data must show a 128-byte block starting "T1" and
        // ending with 'X'.
        byte[] block = rsa.doFinal(BytesUtil.hexString2Bytes(out.getData()));
        assertEquals("T1", new String(block, 0, 2));
        assertEquals('X', block[127]);

        assertEquals(0, pinpad.defineWKPAN("1" + "1" + "00" + ENC_WK).getResultCode());
        loadAidTable(pinpad);
        device.getCardReader().present(Card.magnetic("", "4111111111111111=2512101", ""));
        pinpad.getCard(GCR, results::add);
        // Skips the two-digit PAN length at offset 233. After the working PAN key is defined, the
        // read reports 16 digits that differ from the card's PAN.
        String pan = next().getData().substring(9 + 78 + 39 + 107 + 2, 9 + 78 + 39 + 107 + 18);
        assertNotEquals("4111111111111111", pan);
        assertTrue(pan.matches("\\d{16}"));
    }
}
