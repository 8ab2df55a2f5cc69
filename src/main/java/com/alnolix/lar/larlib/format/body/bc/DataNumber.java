/*
 * Numeric data, accepting only the ASCII digits 0 to 9. It is zero-padded on the left by default,
 * so numbers print right-aligned.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/** N: digits, right-aligned and '0'-padded by default. */
public class DataNumber extends DataString {

    private DataNumber(int size) {
        super(size);
    }

    public static DataNumber N(int size) {
        return new DataNumber(size);
    }

    @Override
    public DataNumber putString(String value) {
        super.putString(value);
        return this;
    }

    @Override
    public DataNumber putInt(int number) {
        super.putInt(number);
        return this;
    }

    @Override
    public boolean accepts(char c) {
        // Signs, spaces and other Unicode digits are rejected.
        return c >= '0' && c <= '9';
    }

    @Override
    public char defaultPad() {
        return '0';
    }

    @Override
    public boolean padsLeft() {
        // An exact FixedField therefore pads numbers on the left.
        return true;
    }

    @Override
    public DataNumber copy() {
        return N(getSize()).putString(getString());
    }
}
