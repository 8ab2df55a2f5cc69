/*
 * Runs a card transaction across several commands. get parses a GCR request, checks the acquirer's
 * table timestamp and starts a thread that polls the reader. That thread matches a chip card's AID
 * against the loaded table and hands track, PAN and label data to the handler. A successful search
 * sets card and transaction, which chip, finish and change require. chip runs cardholder
 * verification through the pin controller, and finish computes the final decision and clears
 * transaction. get, chip and change all write amount, and abort stops only the polling loop in
 * search.
 */
package com.alnolix.lar.bc.apos;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.TLVDataList;
import com.alnolix.lar.larlib.format.Field;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.cardreader.Card;
import com.usdk.apiservice.aidl.cardreader.UCardReader;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** GCR, GOC, FNC and CNG: the card read and the chip transaction that follows it. */
class APOSCardController implements Abortable {

    private static final Logger LOG = LoggerFactory.getLogger("APOSCardController");
    /**
     * Delay for pause, which both this class's search loop and APOSEventController's wait loops
     * use.
     */
    private static final int POLL_MS = 50;
    /**
     * Local codes that cvm derives from the card's first CVM rule; chip uses them to choose no PIN
     * entry, online PIN or offline PIN with verify, and to set the signature flag of the GOC
     * answer.
     */
    private static final int NO_CVM = 0;
    private static final int ONLINE_PIN = 1;
    private static final int OFFLINE_PIN = 2;
    private static final int SIGNATURE = 3;
    private static final int OFFLINE_PIN_AND_SIGNATURE = 4;

    private final UEMVWrapper emv;
    private final TableController table;
    private final APOSPinpadController pin;
    private final PinpadCallbacks callbacks;
    private final UCardReader reader;
    /**
     * Set by start and cleared by search or abort; the search thread keeps polling only while it
     * is true.
     */
    private volatile boolean searching;
    /**
     * The search of the last accepted GCR with its acquirer, type, wanted list and handler bound,
     * so resume repeats it exactly.
     */
    private Runnable lastSearch;
    /**
     * The card found by the last search, kept for chip to read tags 8E and 5A; each start resets
     * it to null.
     */
    private volatile Card card;
    /**
     * True from a complete GCR answer until finish parses its input; start clears it, so a new GCR
     * drops the old transaction.
     */
    private volatile boolean transaction;
    private volatile long amount;
    /**
     * Once set it stays set; PAN and tracks in GCR answers then pass through pin.secure.
     */
    private volatile boolean secure;

    APOSCardController(Pinpad owner, UEMVWrapper emv, TableController table, APOSPinpadController pin,
            PinpadCallbacks callbacks) {
        this.emv = emv;
        this.table = table;
        this.pin = pin;
        this.callbacks = callbacks;
        this.reader = DeviceHelper.me().getCardReader();
    }

    long amount() {
        return amount;
    }

    boolean inTransaction() {
        return transaction;
    }

    void enableSecure() {
        secure = true;
    }

    /** GCR: checks the input and the table timestamp, then waits for the card on its own thread. */
    int get(String input, PinpadOutputHandler handler) {
        DataNumber acquirer = DataNumber.N(2);
        DataNumber applicationType = DataNumber.N(2);
        DataNumber value = DataNumber.N(12);
        DataNumber timestamp = DataNumber.N(10);
        // The trailing list is an N2 count followed by that many pairs, each an N2 acquirer and an
        // N2 index.
        RepeatedField candidates = new RepeatedField(DataNumber.N(2),
                new Format(FixedField.field(DataNumber.N(2), "acq"), FixedField.field(DataNumber.N(2), "idx")));
        try {
            // Input order: acquirer N2, application type N2, amount N12, two N6 fields read and
            // dropped, table timestamp N10, then the candidate list; any parse failure returns 11
            // before any state changes.
            new Format(FixedField.field(acquirer), FixedField.field(applicationType), FixedField.field(value),
                    FixedField.field(DataNumber.N(6)), FixedField.field(DataNumber.N(6)),
                    FixedField.field(timestamp), candidates).feed(input);
        } catch (RuntimeException e) {
            LOG.error("getCard (param problems): ", e);
            return 11;
        }
        // A timestamp that differs from the table stored for that acquirer is refused with 20, and
        // no search starts.
        if (!table.timestamp(acquirer.getString()).equals(timestamp.getString())) {
            return 20;
        }
        // Parsed only after both checks, so a refused request leaves the previous amount in place.
        amount = Long.parseLong(value.getString());
        List<String> wanted = new ArrayList<>();
        // Each pair becomes one four-digit key, e.g. acq 01 and idx 05 give 0105, later compared
        // with a table record's acquirer plus index.
        for (Field candidate : candidates.getFields()) {
            Format entry = (Format) candidate;
            wanted.add(entry.getFieldById("acq").getData().getString() + entry.getFieldById("idx").getData().getString());
        }
        // Stored so that resume can run the same search again with the same handler.
        lastSearch = () -> search(acquirer.getString(), applicationType.getString(), wanted, handler);
        return start();
    }

    /** Restarts the last GCR's search. */
    int resume() {
        // Returns 10 when no GCR has been accepted yet; otherwise the stored search runs again and
        // answers its original handler.
        return lastSearch == null ? 10 : start();
    }

    private int start() {
        // Clears the prior transaction and card before the thread exists, and sets searching first
        // so an abort right after start already stops the loop.
        transaction = false;
        card = null;
        searching = true;
        new Thread(lastSearch, "GCR").start();
        return 0;
    }

    private void search(String acquirer, String applicationType, List<String> wanted, PinpadOutputHandler handler) {
        callbacks.onShowMessage(0, "INSIRA OU PASSE\nO CARTAO");
        Card found = null;
        // Polls every 50 ms until a card is read or abort clears searching; found is still null
        // here only after an abort.
        while (found == null && searching) {
            found = reader.read();
            if (found == null) {
                pause();
            }
        }
        // Cleared here as well, so an abort that arrives after a card was found returns false.
        searching = false;
        if (found == null) {
            handler.onPinpadResult(new PinpadOutput("GCR", 13));
            return;
        }
        // Defaults kept for a magnetic card: type 00, index 00, sequence 00 and empty label, while
        // acquirer and application type keep the request's values.
        String type = "00";
        String index = "00";
        String label = "";
        String track1 = found.track1;
        String track2 = found.track2;
        String pan;
        String sequence = "00";
        String service;
        String name;
        String expiry;
        if (found.isChip()) {
            // The AID comes from tag 4F, or from tag 84 when the card lacks 4F.
            String aid = tag(found, "4F") != null ? tag(found, "4F") : tag(found, "84");
            TableController.Aid record = null;
            for (TableController.Aid candidate : table.aids()) {
                // The first record whose AID equals the card's, ignoring case, and that passes
                // three filters; an empty wanted list, acquirer 00 and application type 99 each
                // accept any record.
                if (candidate.aid.equalsIgnoreCase(aid)
                        && (wanted.isEmpty() || wanted.contains(candidate.acquirer + candidate.index))
                        && (acquirer.equals("00") || acquirer.equals(candidate.acquirer))
                        && (applicationType.equals("99") || applicationType.equals(candidate.applicationType))) {
                    record = candidate;
                    break;
                }
            }
            if (record == null) {
                // With no matching record the answer is 22, and card and transaction stay cleared,
                // so chip cannot run.
                handler.onPinpadResult(new PinpadOutput("GCR", 22));
                return;
            }
            type = "03";
            // The record's acquirer, type and index replace the request's values, so a wildcard
            // request reports the record actually matched.
            acquirer = record.acquirer;
            applicationType = record.applicationType;
            index = record.index;
            label = tag(found, "50") != null ? text(tag(found, "50")) : record.label;
            track1 = tag(found, "56") != null ? text(tag(found, "56")) : "";
            // In the track 2 equivalent the D separator becomes = and trailing F padding is
            // removed, e.g. 4111111111111111D2512101F gives 4111111111111111=2512101.
            track2 = tag(found, "57") != null ? tag(found, "57").replace('D', '=').replaceAll("F+$", "") : "";
            pan = tag(found, "5A").replaceAll("F+$", "");
            if (tag(found, "5F34") != null) {
                sequence = tag(found, "5F34");
            }
            // Tag 5F30 holds four hex digits such as 0201; dropping the first gives the
            // three-digit service code 201.
            service = tag(found, "5F30") != null ? tag(found, "5F30").substring(1) : "000";
            name = tag(found, "5F20") != null ? text(tag(found, "5F20")) : "";
            expiry = tag(found, "5F24");
        } else {
            // Magnetic path, e.g. track 2 4111111111111111=25121011234 gives PAN 4111111111111111,
            // expiry 2512 plus 00 as 251200, and service 101.
            pan = track2.substring(0, track2.indexOf('='));
            String rest = track2.substring(track2.indexOf('=') + 1);
            expiry = rest.substring(0, 4) + "00";
            service = rest.substring(4, 7);
            // Track 1 is split on ^; the second part, trimmed, is the name, or the name is empty
            // when track 1 has no ^.
            String[] parts = track1.split("\\^");
            name = parts.length > 1 ? parts[1].trim() : "";
        }
        // Masking happens after both branches have derived the PAN, so the PAN and tracks in the
        // answer are the secured forms.
        if (secure) {
            pan = pin.secure(pan, true);
            track1 = pin.secure(track1, true);
            track2 = pin.secure(track2, true);
        }
        String track3 = secure ? pin.secure(found.track3, true) : found.track3;
        // Answer layout: type, a fixed 0, application type, acquirer, index, size-prefixed tracks
        // 1 to 3 and PAN, then sequence, label A16, service N3, name A26 and expiry N6.
        Format out = new Format(FixedField.field(DataNumber.N(2).putString(type)),
                FixedField.field(DataNumber.N(1).putInt(0)),
                FixedField.field(DataNumber.N(2).putString(applicationType)),
                FixedField.field(DataNumber.N(2).putString(acquirer)),
                FixedField.field(DataNumber.N(2).putString(index)),
                SizedField.fieldWithSize(DataAlphaNumeric.A(76).putString(track1), ' '),
                SizedField.fieldWithSize(DataAlphaNumeric.A(37).putString(track2), ' '),
                SizedField.fieldWithSize(DataAlphaNumeric.A(104).putString(track3), ' '),
                SizedField.fieldWithSize(DataAlphaNumeric.A(19).putString(pan), ' '),
                FixedField.field(DataNumber.N(2).putString(sequence)),
                FixedField.field(DataAlphaNumeric.A(16).putString(label), ' '),
                FixedField.field(DataNumber.N(3).putString(service)),
                FixedField.field(DataAlphaNumeric.A(26).putString(name), ' '),
                FixedField.field(DataNumber.N(6).putString(expiry)));
        // Set last, just before the answer, so chip, finish and change see a transaction only
        // after a complete GCR answer.
        card = found;
        transaction = true;
        handler.onPinpadResult(new PinpadOutput("GCR", out.toString(), 0));
    }

    /** GOC: the card's cardholder verification, then the decision and the tags asked for. */
    int chip(String input, PinpadOutputHandler handler) {
        // Read once into a local, because start on another thread may reset the volatile field.
        Card current = card;
        if (!transaction || current == null || !current.isChip()) {
            return 10;
        }
        DataNumber value = DataNumber.N(12);
        DataNumber blacklist = DataNumber.N(1);
        DataNumber forceOnline = DataNumber.N(1);
        DataNumber method = DataNumber.N(1);
        DataNumber keyIndex = DataNumber.N(2);
        DataNumber risk = DataNumber.N(1);
        DataHex workingKey = DataHex.H(32);
        DataHex floorLimit = DataHex.H(8);
        DataHex tags = DataHex.H(999);
        DataHex optional = DataHex.H(999);
        try {
            // Input order: amount N12, a second N12 dropped, blacklist, force online, PIN method,
            // key index N2, working key H32, risk flag, floor limit H8, then two hex tag lists.
            new Format(FixedField.field(value), FixedField.field(DataNumber.N(12)), FixedField.field(blacklist),
                    FixedField.field(forceOnline), FixedField.field(method), FixedField.field(keyIndex),
                    FixedField.field(workingKey), FixedField.field(risk), FixedField.field(floorLimit),
                    SizedField.fieldHexDynamic(tags), SizedField.fieldHexDynamic(optional)).feed(input);
        } catch (RuntimeException e) {
            LOG.error("goOnChip (param problems): ", e);
            return 11;
        }
        amount = Long.parseLong(value.getString());
        // A blacklist flag of 1 gives decision 1. Otherwise force online, or risk with the amount
        // above the hex floor limit, gives 2. For example, with floor limit 00002710 (10000), risk
        // 1 and amount 15000, the decision is 2.
        int decision = blacklist.getInt() == 1 ? 1
                : forceOnline.getInt() == 1 || (risk.getInt() == 1 && amount > Long.parseLong(floorLimit.getString(), 16)) ? 2 : 0;
        int cvm = cvm(current);
        // These holders are filled by the online PIN entry; answer reads them only when it runs,
        // so the GOC reply carries a PIN block and KSN entered after chip has returned.
        DataNumber entered = DataNumber.N(1).putInt(0);
        DataHex pinBlock = DataHex.H(16);
        DataHex ksn = DataHex.H(20);
        // An array, because the listener writes it from a callback: index 0 becomes 1 when offline
        // verify succeeds, and index 1 becomes 1 when the verify status words are 69 and 83.
        int[] offline = {0, 0};
        boolean signature = cvm == SIGNATURE || cvm == OFFLINE_PIN_AND_SIGNATURE;
        // Answer layout: decision, signature flag, the two offline flags, PIN-entered flag, PIN
        // block and KSN zero-filled, then TLV of the two requested tag lists.
        Runnable answer = () -> handler.onPinpadResult(new PinpadOutput("GOC", new Format(
                FixedField.field(DataNumber.N(1).putInt(decision)),
                FixedField.field(DataNumber.N(1).putInt(signature ? 1 : 0)),
                FixedField.field(DataNumber.N(1).putInt(offline[0])),
                FixedField.field(DataNumber.N(1).putInt(offline[1])),
                FixedField.field(entered),
                FixedField.field(pinBlock, '0'),
                FixedField.field(ksn, '0'),
                SizedField.fieldHexDynamic(DataHex.H(999).putString(tags(tags))),
                SizedField.fieldHexDynamic(DataHex.H(999).putString(tags(optional)))).toString(), 0));
        // Without PIN entry, the answer goes out on the caller's thread before chip returns 0,
        // with the offline flags, entered flag, PIN block and KSN all zero.
        if (cvm == NO_CVM || cvm == SIGNATURE) {
            answer.run();
            return 0;
        }
        // A non-zero code from pin.init is returned as is, and the handler is never called for
        // this GOC.
        int rc = pin.init(0, keyIndex.getInt(), method.getInt(), workingKey.getHex());
        if (rc != 0) {
            return rc;
        }
        OnPinEntryListener listener = new OnPinEntryListener.Stub() {
            @Override
            public void onInput(int len, int key) {
            }

            @Override
            public void onConfirm(byte[] block, boolean isNoPin) {
                // Verify runs only for the two offline CVMs and only when a PIN was entered; a
                // bypassed PIN leaves both offline flags at 0.
                if ((cvm == OFFLINE_PIN || cvm == OFFLINE_PIN_AND_SIGNATURE) && !isNoPin) {
                    OfflinePinVerifyResult result = new OfflinePinVerifyResult();
                    try {
                        // On RemoteException offline[0] stays 0, and the next line still reads the
                        // status words from the unfilled result.
                        offline[0] = pin.verify(0, null, null, result) ? 1 : 0;
                    } catch (RemoteException e) {
                        LOG.error("goOnChip (verify): ", e);
                    }
                    offline[1] = result.getSW1() == 0x69 && result.getSW2() == (byte) 0x83 ? 1 : 0;
                }
                answer.run();
            }

            @Override
            public void onCancel() {
                // A cancelled entry answers 13 with no data.
                handler.onPinpadResult(new PinpadOutput("GOC", 13));
            }

            @Override
            public void onError(int error) {
                // The PIN entry's error number becomes the GOC result code directly.
                handler.onPinpadResult(new PinpadOutput("GOC", error));
            }
        };
        try {
            if (cvm == ONLINE_PIN) {
                // Online entry fills the entered, PIN block and KSN holders that answer reads, and
                // is given the PAN from tag 5A with F padding removed.
                pin.online(new APOSPinpadController.PinFacade(pin, amount, entered, pinBlock, ksn, listener),
                        tag(current, "5A").replaceAll("F+$", ""));
            } else {
                // Offline entry gets a separate N1 for its entered flag, so the entered field of
                // the answer stays 0.
                pin.offline(new APOSPinpadController.PinFacade(pin, amount, DataNumber.N(1), listener));
            }
        } catch (RemoteException e) {
            LOG.error("goOnChip: ", e);
            // Returns 16 when the PIN entry could not be started; the handler is not called.
            return 16;
        }
        return 0;
    }

    /** FNC: the final decision and the tags asked for; ends the transaction. */
    PinpadOutput finish(String input) {
        if (!transaction) {
            return new PinpadOutput("FNC", 10);
        }
        DataNumber reached = DataNumber.N(1);
        DataNumber hostDecision = DataNumber.N(1);
        DataHex tags = DataHex.H(999);
        DataHex optional = DataHex.H(999);
        try {
            // Input order: reached N1, host decision N1, one hex field read and dropped, then the
            // two tag lists; a parse failure returns 11 and leaves the transaction open.
            new Format(FixedField.field(reached), FixedField.field(hostDecision),
                    SizedField.fieldHexDynamic(DataHex.H(999)), SizedField.fieldHexDynamic(tags),
                    SizedField.fieldHexDynamic(optional)).feed(input);
        } catch (RuntimeException e) {
            LOG.error("finishChip (param problems): ", e);
            return new PinpadOutput("FNC", 11);
        }
        // The decision is 0 only when both fields are 0; e.g. reached 0 with host decision 1 gives
        // 1.
        int decision = reached.getInt() == 0 && hostDecision.getInt() == 0 ? 0 : 1;
        // Cleared only after a good parse; card stays set, but chip, change and a second finish
        // all fail on this flag.
        transaction = false;
        return new PinpadOutput("FNC", new Format(FixedField.field(DataNumber.N(1).putInt(decision)),
                SizedField.fieldHexDynamic(DataHex.H(999).putString(tags(tags))),
                SizedField.fieldHexDynamic(DataHex.H(999).putString(tags(optional)))).toString(), 0);
    }

    /** CNG: the new amount of the transaction in progress. */
    int change(String input) {
        if (!transaction) {
            return 10;
        }
        DataNumber value = DataNumber.N(12);
        try {
            new Format(FixedField.field(value)).feed(input);
        } catch (RuntimeException e) {
            return 11;
        }
        // Only amount changes, and it is the value amount() reports.
        amount = Long.parseLong(value.getString());
        return 0;
    }

    @Override
    public boolean abort() {
        // Stops only the card search, not PIN entry or an open transaction; returns true when the
        // search loop was still running.
        boolean wasSearching = searching;
        searching = false;
        return wasSearching;
    }

    private String tags(DataHex list) {
        // Turns the requested hex tag list into tag ids, and the EMV wrapper returns TLV for those
        // the card holds.
        return emv.processTags(TLVDataList.tagList(list.getHex()));
    }

    /** The first rule of the card's CVM list (8E). */
    private static int cvm(Card card) {
        String list = tag(card, "8E");
        // The list starts with two 4-byte amounts (16 hex digits), so fewer than 20 digits means
        // there is no complete first rule, which counts as no CVM.
        if (list == null || list.length() < 20) {
            return NO_CVM;
        }
        // The first rule's method byte, with its top two bits masked off, e.g. 0x42 gives 0x02,
        // which maps to online PIN.
        int code = Integer.parseInt(list.substring(16, 18), 16) & 0x3F;
        if (code == 0x02) {
            return ONLINE_PIN;
        }
        if (code == 0x03 || code == 0x05) {
            return OFFLINE_PIN_AND_SIGNATURE;
        }
        if (code == 0x01 || code == 0x04) {
            return OFFLINE_PIN;
        }
        // Code 0x1E gives SIGNATURE; any code not listed above falls back to NO_CVM.
        return code == 0x1E ? SIGNATURE : NO_CVM;
    }

    private static String tag(Card card, String tag) {
        // Null when the card does not hold the tag.
        return card.tags.get(tag);
    }

    private static String text(String hex) {
        // Each decoded byte becomes one character, so the string's length equals the number of
        // bytes.
        return new String(BytesUtil.hexString2Bytes(hex), StandardCharsets.ISO_8859_1);
    }

    /** Waits between two looks at the reader or the keypad. */
    static void pause() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the polling loops test only their own
            // flags, so they keep running.
            Thread.currentThread().interrupt();
        }
    }
}
