/*
 * Records each call as a line in one static list that every Printer shares, guarded by that list's
 * own lock. Only the printString calls split text on newlines, and every call returns 0, except a
 * barcode with no type, which returns -1 and prints nothing.
 */
package wangpos.sdk4.libbasebinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the WangPOS printer SDK: each call records on the paper, one entry a line, what it
 * printed: text lines with their size and alignment, blank feeds, QR codes, barcodes and images
 * with their content and size.
 */
public class Printer {

    public enum Align { LEFT, CENTER }

    public enum BarcodeWidth { NORMAL }

    public enum BarcodeType {
        AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE,
        PDF_417, QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION
    }

    private static final List<String> PAPER = new ArrayList<>();

    public Printer(Context context) {
    }

    /** What was printed so far. */
    public static List<String> paper() {
        synchronized (PAPER) {
            return new ArrayList<>(PAPER);
        }
    }

    /** Tears the printed paper off. */
    public static void tearOff() {
        synchronized (PAPER) {
            PAPER.clear();
        }
    }

    private static void print(String line) {
        synchronized (PAPER) {
            PAPER.add(line);
        }
    }

    public int clearPrintDataCache() throws RemoteException {
        return 0;
    }

    public int printInit() throws RemoteException {
        return 0;
    }

    public int printFinish() throws RemoteException {
        return 0;
    }

    public int printPaper(int lines) throws RemoteException {
        if (lines > 0) print("feed " + lines);
        return 0;
    }

    public int printString(String text, int size, Align align, boolean bold, boolean underline)
            throws RemoteException {
        for (String line : text.split("\n", -1)) {
            print(String.format(Locale.US, "text[%d %s] %s", size, align, line));
        }
        return 0;
    }

    public int printStringBase(String text, int lineSpacing, int letterSpacing, int lines, int size,
            Align align, boolean bold, boolean italic, boolean underline) throws RemoteException {
        return printString(text, size, align, bold, underline);
    }

    public int printQRCode(String content) throws RemoteException {
        return printQRCode(content, 200);
    }

    public int printQRCode(String content, int size) throws RemoteException {
        print(String.format(Locale.US, "qr[%d] %s", size, content));
        return 0;
    }

    public int printBarCodeBase(String content, BarcodeType type, BarcodeWidth width, int height,
            int offset) throws RemoteException {
        if (type == null) return -1;
        print(String.format(Locale.US, "barcode[%s %s %d] %s", type, width, height, content));
        return 0;
    }

    public int printImageBase(Bitmap image, int width, int height, Align align, int offset)
            throws RemoteException {
        print(String.format(Locale.US, "image[%dx%d %s]", width, height, align));
        return 0;
    }

    /** status[0] gets the printer's state: 0, ready. */
    public int getPrinterStatus(int[] status) throws RemoteException {
        status[0] = 0;
        return 0;
    }
}
