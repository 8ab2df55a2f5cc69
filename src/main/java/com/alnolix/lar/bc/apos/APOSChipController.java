package com.alnolix.lar.bc.apos;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.cardreader.Card;
import com.usdk.apiservice.aidl.cardreader.UCardReader;

/** CHP: APDUs sent straight to the chip card. */
class APOSChipController implements Abortable {

    /** The card's slot; 1 to 4 are the SAM slots, which hold nothing here. */
    private static final int CARD_SLOT = 0, LAST_SAM_SLOT = 4;

    private final UCardReader reader = DeviceHelper.me().getCardReader();

    /** 0 when the slot holds a chip card, 43 when it holds none, 11 for an unknown slot. */
    int select(int slot) {
        if (slot > LAST_SAM_SLOT) return 11;
        Card card = reader.getCard();
        return slot == CARD_SLOT && card != null && card.isChip() ? 0 : 43;
    }

    /** Sends the APDU to the card; the handler gets N3 length + the response (data + SW1 SW2). */
    void execute(DataNumber mode, DynamicField apdu, PinpadOutputHandler handler) {
        new Thread(() -> {
            byte[] response = reader.exchangeApdu(((DataHex) apdu.getData()).getHex());
            handler.onPinpadResult(response == null ? new PinpadOutput("CHP", 43)
                    : new PinpadOutput("CHP", new Format(SizedField.fieldHexDynamic(DataHex.H(999).putHex(response))).toString(), 0));
        }, "CHP").start();
    }

    @Override
    public boolean abort() {
        return false;
    }
}
