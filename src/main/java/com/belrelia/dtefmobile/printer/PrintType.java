/*
 * Lists the kinds of item a smart POS printer queues, each tagged with the int code that getValue
 * returns.
 */
package com.belrelia.dtefmobile.printer;

/** What a queued print item is; the barcode types carry the values 6 to 22 of the printer SDK. */
public enum PrintType {
    DEFAULT(0),
    PRINT_TEXT(1),
    PRINT_LINE_FEED(2),
    PRINT_AUTOMATIC_LINE_FEED(3),
    PRINT_IMG(4),
    PRINT_IMG_BMP(5),
    PRINT_BARCODE_AZTEC(6),
    PRINT_BARCODE_CODABAR(7),
    PRINT_BARCODE_CODE_39(8),
    PRINT_BARCODE_CODE_93(9),
    PRINT_BARCODE_CODE_128(10),
    /**
     * No constant takes 11, so from here on getValue differs from ordinal(): EAN_8 has ordinal 11
     * but value 12, and so on up to CUT_PAPER with ordinal 23 and value 24.
     */
    PRINT_BARCODE_EAN_8(12),
    PRINT_BARCODE_EAN_13(13),
    PRINT_BARCODE_ITF(14),
    PRINT_BARCODE_MAXICODE(15),
    PRINT_BARCODE_PDF_417(16),
    PRINT_BARCODE_QR_CODE(17),
    PRINT_BARCODE_RSS_14(18),
    PRINT_BARCODE_RSS_EXPANDED(19),
    PRINT_BARCODE_UPC_A(20),
    PRINT_BARCODE_UPC_E(21),
    PRINT_BARCODE_UPC_EAN_EXTENSION(22),
    PRINT_QRCODE(23),
    PRINT_CUT_PAPER(24);

    private final int value;

    PrintType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
