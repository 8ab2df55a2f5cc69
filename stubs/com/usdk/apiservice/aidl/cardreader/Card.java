package com.usdk.apiservice.aidl.cardreader;

import com.alnolix.lar.larlib.BytesUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * A card the cardholder presents: a magnetic card's three tracks, or a chip card's EMV tags (tag
 * hex to value hex) and offline PIN; a chip card answers APDUs from its tags.
 */
public final class Card {

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String track1;
    public final String track2;
    public final String track3;
    public final Map<String, String> tags;
    public final String pin;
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

    /**
     * Answers a command APDU from the card's own tags: SELECT by name of its AID (4F) gives its FCI
     * (84, and 50 when present), another name 6A82; GET DATA gives the tag's TLV, or 6A88 when the
     * card has no such tag; GET CHALLENGE gives Le random bytes; anything else 6D00.
     */
    String respond(String commandHex) {
        String command = commandHex.toUpperCase();
        if (command.startsWith("00A40400") && command.length() >= 10) {
            int lc = Integer.parseInt(command.substring(8, 10), 16);
            String name = command.substring(10, Math.min(command.length(), 10 + 2 * lc));
            if (!name.equals(tags.get("4F"))) return "6A82";
            String label = tags.get("50");
            return tlv("6F", tlv("84", name) + (label == null ? "" : tlv("A5", tlv("50", label)))) + "9000";
        }
        if (command.startsWith("80CA") && command.length() >= 8) {
            String tag = command.startsWith("00", 4) ? command.substring(6, 8) : command.substring(4, 8);
            return tags.containsKey(tag) ? tlv(tag, tags.get(tag)) + "9000" : "6A88";
        }
        if (command.startsWith("00840000") && command.length() >= 10) {
            byte[] challenge = new byte[Integer.parseInt(command.substring(8, 10), 16)];
            RANDOM.nextBytes(challenge);
            return BytesUtil.bytes2HexString(challenge) + "9000";
        }
        return "6D00";
    }

    private static String tlv(String tag, String valueHex) {
        int length = valueHex.length() / 2;
        return tag + (length > 0x7F ? "81" : "") + String.format("%02X", length) + valueHex;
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
