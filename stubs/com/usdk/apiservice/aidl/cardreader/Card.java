package com.usdk.apiservice.aidl.cardreader;

import java.util.HashMap;
import java.util.Map;

/**
 * A card the cardholder presents: a magnetic card's three tracks, or a chip card's EMV tags (tag
 * hex to value hex), offline PIN and answers to APDUs (command hex to response hex).
 */
public final class Card {

    public final String track1;
    public final String track2;
    public final String track3;
    public final Map<String, String> tags;
    public final String pin;
    private final Map<String, String> answers = new HashMap<>();
    private int pinTries = 3;

    private Card(String track1, String track2, String track3, Map<String, String> tags, String pin) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        this.tags = tags;
        this.pin = pin;
    }

    public static Card magnetic(String track1, String track2, String track3) {
        return new Card(track1, track2, track3, null, null);
    }

    public static Card chip(Map<String, String> tags, String pin) {
        return new Card("", "", "", new HashMap<>(tags), pin);
    }

    public boolean isChip() {
        return tags != null;
    }

    /** The card answers this command APDU with this response (data + SW1 SW2). */
    public Card answer(String commandHex, String responseHex) {
        answers.put(commandHex.toUpperCase(), responseHex.toUpperCase());
        return this;
    }

    String respond(String commandHex) {
        String response = answers.get(commandHex.toUpperCase());
        return response != null ? response : "6D00";
    }

    /** Checks an offline PIN: SW 9000, 63Cx with x tries left, or 6983 once blocked. */
    synchronized byte[] verify(String offered) {
        if (pinTries == 0) return new byte[] {0x69, (byte) 0x83};
        if (offered.equals(pin)) {
            pinTries = 3;
            return new byte[] {(byte) 0x90, 0x00};
        }
        pinTries--;
        return pinTries == 0 ? new byte[] {0x69, (byte) 0x83} : new byte[] {0x63, (byte) (0xC0 | pinTries)};
    }
}
