package com.usdk.apiservice.aidl.emv;

import com.usdk.apiservice.aidl.cardreader.Card;
import com.usdk.apiservice.aidl.cardreader.UCardReader;

/** Stand-in for the USDK EMV kernel: the data of the chip card in the reader. */
public class UEMV {

    private final UCardReader reader;

    public UEMV(UCardReader reader) {
        this.reader = reader;
    }

    /** The value (hex) of a tag of the chip card in the reader, or null. */
    public String getTLV(String tag) {
        Card card = reader.getCard();
        return card == null || !card.isChip() ? null : card.tags.get(tag.toUpperCase());
    }
}
