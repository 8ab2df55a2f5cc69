/*
 * Tests GPOS700Printer against a recording Printer whose paper() lists each printed element.
 * Background tasks are captured in held, so a test chooses when queued print jobs run. printHeld
 * runs them on another thread and then idles the main looper to deliver what they post there. Each
 * caller's callback records its results, prefixed with its name, in one shared list.
 */
package com.belrelia.dtefmobile.smartpos.gertec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.belrelia.dtefmobile.printer.PrintType;
import com.belrelia.dtefmobile.printer.SmartPrinter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import wangpos.sdk4.libbasebinder.Printer;

@RunWith(RobolectricTestRunner.class)
public class GPOS700PrinterTest {

    private final List<Runnable> held = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private final GPOS700Printer printer = new GPOS700Printer(RuntimeEnvironment.getApplication());
    private final SmartPrinter.PrinterCallback callback = caller("");
    /**
     * Second caller, so tests can tell which callback heard a result.
     */
    private final SmartPrinter.PrinterCallback other = caller("other ");

    /** A caller's callback: it records each result it hears, behind its name. */
    private SmartPrinter.PrinterCallback caller(String name) {
        return new SmartPrinter.PrinterCallback() {
            @Override
            public void onSuccess() {
                results.add(name + "ok");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                results.add(name + "error " + errorCode);
            }
        };
    }

    @Before
    public void holdTheTasks() {
        // Resets the recording Printer and captures AsyncTask work in held instead of running it,
        // so queued items stay pending until printHeld.
        Printer.tearOff();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /**
     * Tasks run off the main thread. Callbacks are delivered only when the main looper is idled
     * after the thread ends.
     */
    private void printHeld() throws InterruptedException {
        Thread thread = new Thread(() -> held.forEach(Runnable::run));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] base64(byte[] data) {
        return Base64.encode(data, 0);
    }

    @Test
    public void printsEachKindOfItemInOrder() throws Exception {
        Bitmap image = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        printer.printPOS(PrintType.PRINT_TEXT, base64("A\nB".getBytes()), callback);
        printer.printPOS(PrintType.PRINT_LINE_FEED, "2".getBytes(), callback);
        printer.printPOS(PrintType.PRINT_IMG, base64(png.toByteArray()), callback);
        printer.printPOS(PrintType.PRINT_QRCODE, base64("QR".getBytes()), callback);
        printer.printBarcode(PrintType.PRINT_BARCODE_CODE_128, "12345".getBytes(), callback);
        printer.printPOS(PrintType.PRINT_CUT_PAPER, "x".getBytes(), callback);
        // Six calls queue only one task: items added while a run is pending join it rather than
        // starting another.
        assertEquals(1, held.size());
        printHeld();
        // Text "A\nB" prints as two lines at size 17, and the image keeps its 30x50 size, centred.
        // The QR prints at 320, and the barcode prints CODE_128 at height 70.
        assertEquals(Arrays.asList("text[17 LEFT] A", "text[17 LEFT] B", "feed 1", "text[20 LEFT] ",
                "text[20 LEFT] ", "image[30x50 CENTER]", "qr[320] QR", "barcode[CODE_128 NORMAL 70] 12345"),
                Printer.paper());
        // The same callback hears one "ok" for the whole run, not one per item.
        assertEquals(Arrays.asList("ok"), results);
    }

    @Test
    public void blockingCallReturnsTheResultAndEmptyDataIsRefused() throws Exception {
        // Tasks run inline here. The loop keeps idling the main looper until the worker thread
        // ends, so the blocking calls can receive their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int[] result = new int[2];
        Thread thread = new Thread(() -> {
            result[0] = printer.printBarcode(PrintType.PRINT_BARCODE_EAN_8, "1234567".getBytes());
            result[1] = printer.printPOS(PrintType.PRINT_TEXT, new byte[0]);
        });
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        assertEquals(0, result[0]);
        // Empty data returns -2 from the blocking call and reaches the callback as "error -2"
        // without printing anything.
        assertEquals(-2, result[1]);
        printer.printPOS(PrintType.PRINT_QRCODE, new byte[0], callback);
        assertEquals(Arrays.asList("error -2"), results);
        assertEquals(Arrays.asList("barcode[EAN_8 NORMAL 70] 1234567"), Printer.paper());
    }

    @Test
    public void twentyFirstItemIsRefusedAndTheTwentyArePrinted() throws Exception {
        // Twenty items fill the queue. The twenty-first is refused at once with -1, while items 0
        // to 19 still print in order.
        for (int i = 0; i < 21; i++) {
            printer.printBarcode(PrintType.PRINT_BARCODE_ITF, ("" + i).getBytes(), callback);
        }
        assertEquals(Arrays.asList("error -1"), results);
        printHeld();
        assertEquals(20, Printer.paper().size());
        assertEquals("barcode[ITF NORMAL 70] 19", Printer.paper().get(19));
    }

    @Test
    public void eachCallerOfARunHearsItsEndAndAnItemQueuedAsItEndsIsPrintedNext() throws Exception {
        printer.printBarcode(PrintType.PRINT_BARCODE_ITF, "1".getBytes(), callback);
        printer.printBarcode(PrintType.PRINT_BARCODE_ITF, "2".getBytes(), other);
        // Runs only the first task on its own thread, printing items 1 and 2. Item 3 is queued
        // after that run has ended.
        Thread run = new Thread(held.remove(0));
        run.start();
        run.join();
        printer.printBarcode(PrintType.PRINT_BARCODE_ITF, "3".getBytes(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        printHeld();
        assertEquals(Arrays.asList("barcode[ITF NORMAL 70] 1", "barcode[ITF NORMAL 70] 2", "barcode[ITF NORMAL 70] 3"),
                Printer.paper());
        // Each caller of the first run hears its end, and item 3 prints in a later run with its
        // own "ok".
        assertEquals(Arrays.asList("ok", "other ok", "ok"), results);
    }

    @Test
    public void accentsAreRemoved() {
        // removerAcentos strips accents and drops "€", leaving its preceding space.
        // convertToASCII2 keeps the case and leaves "ý" unchanged.
        assertEquals("acao Cafe ", GPOS700Printer.removerAcentos("ação Café €"));
        assertEquals("acao CAFE ý", printer.convertToASCII2("ação CAFÉ ý"));
    }
}
