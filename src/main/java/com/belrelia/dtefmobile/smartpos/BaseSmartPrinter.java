package com.belrelia.dtefmobile.smartpos;

import android.content.Context;

import com.belrelia.dtefmobile.printer.PrintType;
import com.belrelia.dtefmobile.printer.SmartPrinter;

/** What every smart POS printer shares: its Context, the data checks and the printed line count. */
public abstract class BaseSmartPrinter implements SmartPrinter {

    /** An item with no data to print. */
    public static final int ERROR_NO_DATA = -2;
    /** Pixels in one printed line. */
    private static final int PIXELS_PER_LINE = 24;

    private final Context context;
    /** Lines printed so far. */
    protected int countPrintLines;

    protected BaseSmartPrinter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int printPOS(PrintType type, byte[] data) {
        return data == null || data.length == 0 ? ERROR_NO_DATA : 0;
    }

    @Override
    public int printBarcode(PrintType type, byte[] data) {
        return data == null || data.length == 0 ? ERROR_NO_DATA : 0;
    }

    protected void updateCountPrintLines(int lines) {
        countPrintLines += lines;
    }

    protected int getPixelsToLines(int pixels) {
        return (pixels + PIXELS_PER_LINE - 1) / PIXELS_PER_LINE;
    }
}
