package com.usdk.apiservice.aidl.cardreader;

import com.alnolix.lar.larlib.BytesUtil;

/**
 * Stand-in for the device's card reader: holds the card the cardholder presented. A swipe is
 * gone once read; a chip card stays until removed.
 */
public class UCardReader {

    private Card card;

    /** The cardholder swipes or inserts this card. */
    public synchronized void present(Card card) {
        this.card = card;
    }

    /** The cardholder takes the card out. */
    public synchronized void remove() {
        card = null;
    }

    /** The card in the reader, or null. */
    public synchronized Card getCard() {
        return card;
    }

    /** Reads the card presented: a swipe is consumed, a chip card stays in. */
    public synchronized Card read() {
        Card read = card;
        if (read != null && !read.isChip()) card = null;
        return read;
    }

    /** Sends a command APDU to the chip card; null with no chip card in. */
    public synchronized byte[] exchangeApdu(byte[] command) {
        if (card == null || !card.isChip()) return null;
        return BytesUtil.hexString2Bytes(card.respond(BytesUtil.bytes2HexString(command)));
    }

    /** Offers an offline PIN to the chip card: its status words. */
    public synchronized byte[] verifyOfflinePin(String pin) {
        if (card == null || !card.isChip()) return new byte[] {0x6A, (byte) 0x82};
        return card.verify(pin);
    }
}
