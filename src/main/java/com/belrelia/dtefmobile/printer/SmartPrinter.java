package com.belrelia.dtefmobile.printer;

/** A smart POS printer: items are queued and printed in order, the result through a callback. */
public interface SmartPrinter {

    interface PrinterCallback {
        void onSuccess();

        void onError(int errorCode, String errorMsg);
    }

    boolean init();

    /** Blocks until the item is printed; 0 on success. */
    int printPOS(PrintType type, byte[] data);

    void printPOS(PrintType type, byte[] data, PrinterCallback printerCallback);

    int printBarcode(PrintType type, byte[] data);

    void printBarcode(PrintType type, byte[] data, PrinterCallback printerCallback);

    void startPrint(PrinterCallback printerCallback);
}
