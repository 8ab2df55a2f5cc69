/*
 * Reads and prints data of a fixed width, with an optional pad character stripped on one side. An
 * exact field must be filled entirely with characters the data accepts. A right- or left-padded
 * field removes its pad run before the value is checked and stored. parse always advances by the
 * data's full width.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;

/** A field of exactly its data's width, padded on the side it was declared with. */
public class FixedField extends Field {

    /**
     * EXACT strips nothing on parse and prints on the data's default side.
     */
    private static final int EXACT = 0, RIGHT = 1, LEFT = 2;

    private final DataString data;
    private final char pad;
    private final int side;

    private FixedField(DataString data, char pad, int side, String id) {
        super(id);
        this.data = data;
        this.pad = pad;
        this.side = side;
    }

    /** Exactly the data's width. */
    public static FixedField field(DataString data) {
        // Uses the data's own pad, for example '0' for N and H, or ' ' for A.
        return new FixedField(data, data.defaultPad(), EXACT, null);
    }

    /** Text padded on the right. */
    public static FixedField field(DataString data, char pad) {
        return new FixedField(data, pad, RIGHT, null);
    }

    /** Text padded on the left. */
    public static FixedField field(char pad, DataString data) {
        return new FixedField(data, pad, LEFT, null);
    }

    public static FixedField field(DataString data, String id) {
        return new FixedField(data, data.defaultPad(), EXACT, id);
    }

    @Override
    public DataString getData() {
        return data;
    }

    @Override
    protected int parse(String input, int pos) {
        String value = take(input, pos, data.getSize());
        if (side == RIGHT) {
            // \Q and \E make the pad a literal, so a pad such as '.' matches only itself: A(16)
            // "VISA" plus twelve spaces stores "VISA".
            value = value.replaceAll("\\Q" + pad + "\\E+$", "");
        } else if (side == LEFT) {
            // Strips the leading run of pad, so '0' on "0042" stores "42", and a value made only
            // of pad stores "".
            value = value.replaceAll("^\\Q" + pad + "\\E+", "");
        }
        check(data, value);
        data.putString(value);
        // Advances by the full width even when padding was stripped.
        return pos + data.getSize();
    }

    @Override
    protected Field copy() {
        return new FixedField(data.copy(), pad, side, getId());
    }

    @Override
    public String toString() {
        // An exact number prints right-aligned, and exact text or hex prints left-aligned.
        boolean left = side == EXACT ? data.padsLeft() : side == LEFT;
        // A value longer than the width is cut to the width.
        return pad(data.getString(), data.getSize(), pad, left);
    }
}
