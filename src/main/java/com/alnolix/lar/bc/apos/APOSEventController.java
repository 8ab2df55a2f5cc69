/*
 * Waits on its own thread for keypad or card-reader events and answers the handler once. check
 * reports the first enabled event among Enter or Cancel, a magnetic card, chip insertion or chip
 * removal. remove answers once the reader holds no card. Both loops share the waiting flag, so
 * abort stops whichever one is running, and a stopped loop answers 13.
 */
package com.alnolix.lar.bc.apos;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.cardreader.Card;
import com.usdk.apiservice.aidl.cardreader.UCardReader;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** CKE and RMC: waiting for the keypad and the card reader. */
class APOSEventController implements Abortable {

    private static final Logger LOG = LoggerFactory.getLogger("APOSEventController");

    private final APOSPinpadController pin;
    private final PinpadCallbacks callbacks;
    private final UCardReader reader;
    private final BlockingQueue<Integer> keypad;
    /**
     * Shared by check and remove; set before each thread starts, cleared by the loop when it ends
     * or by abort.
     */
    private volatile boolean waiting;
    private volatile boolean secure;

    APOSEventController(APOSPinpadController pin, PinpadCallbacks callbacks) {
        this.pin = pin;
        this.callbacks = callbacks;
        this.reader = DeviceHelper.me().getCardReader();
        this.keypad = DeviceHelper.me().getKeypad();
    }

    void enableSecure() {
        secure = true;
    }

    /** CKE: N1 keys, N1 magnetic, N1 chip (1 insertion, 2 removal), N1 contactless; the first event. */
    int check(String input, PinpadOutputHandler handler) {
        DataNumber keys = DataNumber.N(1);
        DataNumber magnetic = DataNumber.N(1);
        DataNumber chip = DataNumber.N(1);
        try {
            // Input order: keys, magnetic, chip, then a fourth N1 that is read and not used; a
            // parse failure returns 11 and no thread starts.
            new Format(FixedField.field(keys), FixedField.field(magnetic), FixedField.field(chip),
                    FixedField.field(DataNumber.N(1))).feed(input);
        } catch (RuntimeException e) {
            LOG.error("checkEvent (param problems): ", e);
            return 11;
        }
        waiting = true;
        new Thread(() -> {
            String event = null;
            while (event == null && waiting) {
                // The queue is read only when keys are enabled; any key other than Enter or Cancel
                // is removed and dropped.
                Integer key = keys.getInt() == 1 ? keypad.poll() : null;
                Card card = reader.getCard();
                // Each pass tests in a fixed order: key first, then magnetic card, chip insertion,
                // then chip removal.
                if (key != null && (key == UPinpad.KEY_ENTER || key == UPinpad.KEY_CANCEL)) {
                    event = key == UPinpad.KEY_ENTER ? "000" : "006";
                } else if (magnetic.getInt() == 1 && card != null && !card.isChip()) {
                    // The result of read is dropped; the tracks come from the card that getCard
                    // returned.
                    reader.read();
                    event = "1" + tracks(card);
                } else if (chip.getInt() == 1 && card != null && card.isChip()) {
                    event = "2";
                } else if (chip.getInt() == 2 && (card == null || !card.isChip())) {
                    event = "3";
                } else {
                    APOSCardController.pause();
                }
            }
            waiting = false;
            handler.onPinpadResult(event == null ? new PinpadOutput("CKE", 13) : new PinpadOutput("CKE", event, 0));
        }, "CKE").start();
        return 0;
    }

    /** RMC: shows the A32 message as two lines of 16 and answers once no card is in the reader. */
    int remove(String input, PinpadOutputHandler handler) {
        DataAlphaNumeric message = DataAlphaNumeric.A(32);
        try {
            new Format(FixedField.field(message)).feed(input);
        } catch (RuntimeException e) {
            return 11;
        }
        // The first 16 characters, a line break, then the last 16.
        callbacks.onShowMessage(0, message.getString().substring(0, 16) + "\n" + message.getString().substring(16));
        waiting = true;
        new Thread(() -> {
            while (waiting && reader.getCard() != null) {
                APOSCardController.pause();
            }
            // Answers 0 when the card left while waiting was still set, and 13 after an abort.
            handler.onPinpadResult(new PinpadOutput("RMC", waiting ? 0 : 13));
            waiting = false;
        }, "RMC").start();
        return 0;
    }

    @Override
    public boolean abort() {
        // Returns true when either a check or a remove loop was running.
        boolean wasWaiting = waiting;
        waiting = false;
        return wasWaiting;
    }

    private String tracks(Card card) {
        // With secure enabled, each track passes through pin.secure before it is formatted.
        String track1 = secure ? pin.secure(card.track1, true) : card.track1;
        String track2 = secure ? pin.secure(card.track2, true) : card.track2;
        String track3 = secure ? pin.secure(card.track3, true) : card.track3;
        return new Format(SizedField.fieldWithSize(DataAlphaNumeric.A(76).putString(track1), ' '),
                SizedField.fieldWithSize(DataAlphaNumeric.A(37).putString(track2), ' '),
                SizedField.fieldWithSize(DataAlphaNumeric.A(104).putString(track3), ' ')).toString();
    }
}
