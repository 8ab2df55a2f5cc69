/*
 * Checks the field layout library that the pinpad commands use. A Format is built from field
 * definitions wrapping data objects, and feed parses a string across them in order. The test reads
 * parsed values through the same data objects it passed in, and toString rebuilds the original
 * string. Length-prefixed, count-prefixed and padded fields are covered, as are refusals of bad
 * input and two byte/tag helpers.
 */
package com.alnolix.lar.larlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import java.util.Arrays;
import org.junit.Test;

public class FormatTest {

    /**
     * 32 hex characters, exactly filling the H(32) key fields below.
     */
    private static final String KEY = "0123456789ABCDEF0123456789ABCDEF";

    @Test
    public void encryptBufferLayouts() {
        DataNumber mode = DataNumber.N(1);
        DataHex data = DataHex.H(16);
        // Fields total 1 + 2 + 32 + 16 = 51 characters. mode and data are kept so their parsed
        // values can be read after feed.
        Format master = new Format(FixedField.field(mode), FixedField.field(DataNumber.N(2)),
                FixedField.field(DataHex.H(32)), FixedField.field(data));
        master.feed("101" + KEY + "1122334455667788");
        assertEquals(1, mode.getInt());
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88}, data.getHex());
        assertEquals("101" + KEY + "1122334455667788", master.toString());

        DataHex dukptData = DataHex.H(512);
        // fieldHexDynamic reads a three-digit length before the hex data: in "3021008ABCDEF12",
        // after 3, 02 and 1, "008" counts the eight characters of ABCDEF12.
        Format dukpt = new Format(FixedField.field(DataNumber.N(1)), FixedField.field(DataNumber.N(2)),
                FixedField.field(DataNumber.N(1)), SizedField.fieldHexDynamic(dukptData));
        dukpt.feed("3021008ABCDEF12");
        assertEquals("ABCDEF12", dukptData.getString());
        assertEquals("3021008ABCDEF12", dukpt.toString());
    }

    @Test
    public void pinTableWithSizedPanAndOneMessageEntry() {
        DataAlphaNumeric pan = DataAlphaNumeric.A(19);
        RepeatedField messages = new RepeatedField(DataNumber.N(1), new Format(
                FixedField.field(DataNumber.N(2), "min"), FixedField.field(DataNumber.N(2), "max"),
                FixedField.field(DataAlphaNumeric.A(32), "msg")));
        // fieldWithSize writes a two-digit length, then the PAN padded with spaces to 19. The
        // RepeatedField reads a one-digit count, then that many copies of its min/max/msg
        // sub-format, looked up later by id.
        Format table = new Format(FixedField.field(DataNumber.N(1)), FixedField.field(DataNumber.N(2)),
                FixedField.field(DataHex.H(32)), SizedField.fieldWithSize(pan, ' '), messages);
        String message = String.format("%-32s", "SENHA:");
        String input = "302" + KEY + "164111111111111111   " + "1" + "0412" + message;
        table.feed(input);
        assertEquals("4111111111111111", pan.getString());
        assertEquals(1, messages.getFields().size());
        Format entry = (Format) messages.getFields().get(0);
        assertEquals(4, entry.getFieldById("min").getData().getInt());
        assertEquals(12, entry.getFieldById("max").getData().getInt());
        assertEquals(message, entry.getFieldById("msg").getData().getString());
        assertEquals(input, table.toString());
    }

    @Test
    public void chipDirectApduAndPaddedFields() {
        // DynamicField reads a three-digit length and then that many hex characters: "024" takes
        // the 24-character APDU, whose data is read back as DataHex.
        DynamicField apdu = new DynamicField(DataNumber.N(3));
        DataNumber termination = DataNumber.N(1);
        DataAlphaNumeric table = DataAlphaNumeric.A(32);
        Format chip = new Format(FixedField.field(DataNumber.N(1)), FixedField.field(DataNumber.N(1)), apdu,
                FixedField.field(termination, '0'), FixedField.field(table, ' '));
        String input = "00" + "024" + "00A4040007A0000000041010" + "0" + String.format("%-32s", "T");
        chip.feed(input);
        assertArrayEquals(BytesUtil.hexString2Bytes("00A4040007A0000000041010"), ((DataHex) apdu.getData()).getHex());
        assertEquals("T", table.getString());
        assertEquals(0, termination.getInt());
        assertEquals(input, chip.toString());

        DataNumber length = DataNumber.N(3);
        // Built with false, the dynamic field's data is alphanumeric. Setting the length to 3 and
        // the text "010" renders as "003010".
        DynamicField keys = new DynamicField(length, false);
        length.putInt(3);
        ((DataAlphaNumeric) keys.build().getData()).putString("010");
        assertEquals("003010", new Format(keys).toString());
    }

    /**
     * The padding character fills unused width: three KCV bytes become six hex digits plus
     * fourteen '0', "C" in A(4) gains three spaces, and N(2) holding 0 renders "00".
     */
    @Test
    public void dukptOutputIsZeroPadded() {
        DataHex kcv = DataHex.H(20).putHex(new byte[] {(byte) 0xAB, 0x12, 0x34});
        assertEquals("AB123400000000000000", new Format(FixedField.field(kcv, '0')).toString());
        assertEquals("00", new Format(FixedField.field('0', DataNumber.N(2).putInt(0))).toString());
        assertEquals("C   ", new Format(FixedField.field(DataAlphaNumeric.A(4).putString("C"), ' ')).toString());
    }

    @Test
    public void feedRefusesShortLongAndIllTypedInput() {
        // Accepts exactly six characters: two digits, then four hex digits.
        Format format = new Format(FixedField.field(DataNumber.N(2)), FixedField.field(DataHex.H(4)));
        // Cases are too short, one character too long, a non-digit number, a non-hex digit and
        // empty input, and each must throw IllegalArgumentException.
        for (String bad : Arrays.asList("12AB", "12ABCD9", "1XABCD", "12ABCG", "")) {
            assertThrows(bad, IllegalArgumentException.class, () -> format.feed(bad));
        }
        Format sized = new Format(SizedField.fieldHexDynamic(DataHex.H(4)));
        // Length 006 claims more characters than the H(4) field holds, so feed must refuse it.
        assertThrows(IllegalArgumentException.class, () -> sized.feed("006ABCDEF"));
    }

    @Test
    public void bytesAndTagLists() {
        assertEquals("00FF7F", BytesUtil.fromBytes(new byte[] {0, -1, 127}));
        // Splits BER-TLV tags: 9F takes a second byte because its low five bits are all set, 82
        // stands alone, and DF81 continues to 01 because 81 has its top bit set.
        assertEquals(Arrays.asList("9F26", "82", "5F2A", "DF8101"),
                TLVDataList.tagList(BytesUtil.hexString2Bytes("9F26825F2ADF8101")));
    }
}
