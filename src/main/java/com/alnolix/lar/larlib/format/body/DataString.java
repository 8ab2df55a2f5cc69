package com.alnolix.lar.larlib.format.body;

import java.nio.charset.StandardCharsets;

/** A field's data: text of a declared width, of the kind its subclass accepts. */
public abstract class DataString {

    private final int size;
    private String value = "";

    protected DataString(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public String getString() {
        return value;
    }

    public DataString putString(String value) {
        this.value = value == null ? "" : value;
        return this;
    }

    public int getInt() {
        String digits = value.trim();
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public DataString putInt(int number) {
        return putString(Integer.toString(number));
    }

    public void overrideBytes(byte[] bytes) {
        putString(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    /** Whether the character may stand in this data. */
    public abstract boolean accepts(char c);

    /** Padding used when the field declares none. */
    public abstract char defaultPad();

    /** Whether the default padding goes on the left. */
    public boolean padsLeft() {
        return false;
    }

    /** A fresh data of the same kind and width, holding the same text. */
    public abstract DataString copy();
}
