/*
 * Hex data with byte conversion through BytesUtil. Any character that Character.digit reads in
 * base 16 is accepted, and '0' is the default pad.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.DataString;

/** H: hex text. */
public class DataHex extends DataString {

    private DataHex(int size) {
        super(size);
    }

    public static DataHex H(int size) {
        return new DataHex(size);
    }

    @Override
    public DataHex putString(String value) {
        super.putString(value);
        return this;
    }

    public byte[] getHex() {
        // Throws when the text has an odd length or a character that is not hex.
        return BytesUtil.hexString2Bytes(getString());
    }

    public DataHex putHex(byte[] bytes) {
        // Stores upper-case hex, two characters for each byte.
        return putString(BytesUtil.bytes2HexString(bytes));
    }

    @Override
    public boolean accepts(char c) {
        // Both upper-case and lower-case letters are accepted.
        return Character.digit(c, 16) >= 0;
    }

    @Override
    public char defaultPad() {
        return '0';
    }

    @Override
    public DataHex copy() {
        return H(getSize()).putString(getString());
    }
}
