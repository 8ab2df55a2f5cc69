package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/** One part of a BC layout: it reads itself from a text and prints itself back. */
public abstract class Field {

    private final String id;

    protected Field(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The data this field holds; null for one made of other fields. */
    public DataString getData() {
        return null;
    }

    /** Reads this field from input at pos and gives the position after it. */
    protected abstract int parse(String input, int pos);

    /** A fresh field of the same layout, its data copied. */
    protected abstract Field copy();

    /** The next width characters of input; throws when it is shorter. */
    static String take(String input, int pos, int width) {
        if (pos + width > input.length()) {
            throw new IllegalArgumentException("input too short at " + pos + ": " + input);
        }
        return input.substring(pos, pos + width);
    }

    /** Throws unless every character of value is of the data's kind. */
    static void check(DataString data, String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!data.accepts(value.charAt(i))) {
                throw new IllegalArgumentException("'" + value + "' is not " + data.getClass().getSimpleName());
            }
        }
    }

    static int number(String digits) {
        check(DataNumber.N(digits.length()), digits);
        return Integer.parseInt(digits);
    }

    /** The value padded to width: on the left or right with pad, or cut to the width. */
    static String pad(String value, int width, char pad, boolean left) {
        if (value.length() >= width) return value.substring(0, width);
        StringBuilder padding = new StringBuilder();
        for (int i = value.length(); i < width; i++) padding.append(pad);
        return left ? padding + value : value + padding;
    }
}
