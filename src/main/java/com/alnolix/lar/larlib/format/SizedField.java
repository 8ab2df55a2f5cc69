/*
 * Reads and prints a length prefix followed by data, in one of two modes. In the fixed mode, the
 * prefix has as many digits as the width itself, and the data always takes the full width with its
 * pad after it. In the dynamic mode, the prefix is always three digits and only that many hex
 * characters follow. In both modes, a length over the data's width throws.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataHex;

/**
 * A length, then the data: either as many digits as the width has, then the data padded to the
 * width (PAN: N2 + 19), or an N3 length and then just that many hex characters.
 */
public class SizedField extends Field {

    private final DataString data;
    private final char pad;
    /**
     * True for the N3 and hex mode; false for the width-sized mode.
     */
    private final boolean dynamic;

    private SizedField(DataString data, char pad, boolean dynamic) {
        super(null);
        this.data = data;
        this.pad = pad;
        this.dynamic = dynamic;
    }

    public static SizedField fieldWithSize(DataString data, char pad) {
        return new SizedField(data, pad, false);
    }

    public static SizedField fieldHexDynamic(DataHex data) {
        // The '0' pad is stored, but toString never uses it in this mode.
        return new SizedField(data, '0', true);
    }

    private int digits() {
        // The fixed mode counts the width's digits: a width of 19 gives 2, and a width of 8 gives
        // 1.
        return dynamic ? 3 : Integer.toString(data.getSize()).length();
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    protected int parse(String input, int pos) {
        int length = number(take(input, pos, digits()));
        // A length past the data's width throws before any data is read.
        if (length > data.getSize()) {
            throw new IllegalArgumentException("length " + length + " over " + data.getSize());
        }
        pos += digits();
        // The fixed mode reads the full width and keeps the first length characters: "16" plus 16
        // digits plus 3 pad characters keeps the 16 digits.
        String value = take(input, pos, dynamic ? length : data.getSize()).substring(0, length);
        check(data, value);
        data.putString(value);
        // The fixed mode advances by the prefix and the full width (2 + 19 = 21 for a PAN); the
        // dynamic mode advances by 3 + length.
        return pos + (dynamic ? length : data.getSize());
    }

    @Override
    protected Field copy() {
        return new SizedField(data.copy(), pad, dynamic);
    }

    @Override
    public String toString() {
        String value = data.getString();
        // Cut to the width so that the printed length never exceeds it.
        if (value.length() > data.getSize()) value = value.substring(0, data.getSize());
        return pad(Integer.toString(value.length()), digits(), '0', true)
                + (dynamic ? value : pad(value, data.getSize(), pad, false));
    }
}
