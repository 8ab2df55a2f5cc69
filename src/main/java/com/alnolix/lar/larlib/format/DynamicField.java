/*
 * Reads a numeric length field and then exactly that many characters into data it creates to fit
 * that length. The data is hex or alphanumeric. parse fills the length, calls build, then checks
 * and stores the value. toString prints the length zero-padded, then the value.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/** A length, then that many hex characters (or text characters). */
public class DynamicField extends Field {

    private final DataNumber length;
    private final boolean hex;
    /**
     * Null until build or parse runs, and replaced on each parse.
     */
    private DataString data;

    public DynamicField(DataNumber length) {
        // A length alone means hex data.
        this(length, true);
    }

    public DynamicField(DataNumber length, boolean hex) {
        super(null);
        this.length = length;
        this.hex = hex;
    }

    /** Makes the data of the length that the length field holds. */
    public DynamicField build() {
        // The width comes from the length field's current value, so the length has to be set
        // first: a length of 5 gives H(5) or A(5).
        data = hex ? DataHex.H(length.getInt()) : DataAlphaNumeric.A(length.getInt());
        return this;
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    protected int parse(String input, int pos) {
        // Reads as many digits as the length field is wide; number throws on a non-digit.
        length.putInt(number(take(input, pos, length.getSize())));
        pos += length.getSize();
        build();
        // Takes exactly length characters: with N3 and text data, "005HELLO" reads "HELLO" and
        // returns pos + 8.
        String value = take(input, pos, length.getInt());
        check(data, value);
        data.putString(value);
        return pos + length.getInt();
    }

    @Override
    protected Field copy() {
        DynamicField copy = new DynamicField(length.copy(), hex);
        // The data is copied only if it has been built; otherwise build or parse creates it later.
        if (data != null) copy.data = data.copy();
        return copy;
    }

    @Override
    public String toString() {
        // The built data's width equals the length, so a value just parsed prints unchanged.
        String value = data == null ? "" : pad(data.getString(), data.getSize(), data.defaultPad(), data.padsLeft());
        return pad(length.getString(), length.getSize(), '0', true) + value;
    }
}
