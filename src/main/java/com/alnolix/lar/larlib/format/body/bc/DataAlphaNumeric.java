/*
 * Alphanumeric data, accepting any character from space upward except DEL. putString and copy
 * return the subclass type, so calls can be chained.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/** A: text, left-aligned and space-padded by default. */
public class DataAlphaNumeric extends DataString {

    private DataAlphaNumeric(int size) {
        super(size);
    }

    public static DataAlphaNumeric A(int size) {
        return new DataAlphaNumeric(size);
    }

    @Override
    public DataAlphaNumeric putString(String value) {
        super.putString(value);
        return this;
    }

    @Override
    public boolean accepts(char c) {
        // Control characters below space are rejected; characters above 0x7F other than DEL are
        // accepted.
        return c >= ' ' && c != 0x7F;
    }

    @Override
    public char defaultPad() {
        return ' ';
    }

    @Override
    public DataAlphaNumeric copy() {
        // Chaining works because putString returns DataAlphaNumeric.
        return A(getSize()).putString(getString());
    }
}
