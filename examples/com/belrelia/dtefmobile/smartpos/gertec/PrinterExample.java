/*
 * Prints a receipt on the GPOS700 printer class twice over. The first time, AsyncTask work is held
 * in a list, so several printPOS/printBarcode calls are queued with a callback and run later in
 * one go. The second time, tasks run at once on the calling thread, which exercises the blocking
 * printPOS that returns a code. Each run goes through offMainThread, so callbacks posted to the
 * main looper are delivered while the job's thread waits for them. Printer.paper() shows what was
 * printed.
 */
package com.belrelia.dtefmobile.smartpos.gertec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.belrelia.dtefmobile.printer.PrintType;
import com.belrelia.dtefmobile.printer.SmartPrinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import wangpos.sdk4.libbasebinder.Printer;

/** Queues a receipt, prints it from the AsyncTask, then uses the blocking call. */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    /**
     * AsyncTask runnables captured by the executor override, so nothing prints until the test runs
     * them.
     */
    private final List<Runnable> held = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Every AsyncTask submitted from here on is only added to the held list.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        GPOS700Printer printer = new GPOS700Printer(RuntimeEnvironment.getApplication());
        SmartPrinter.PrinterCallback callback = new SmartPrinter.PrinterCallback() {
            @Override
            public void onSuccess() {
                System.out.println("callback: success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                System.out.println("callback: error " + errorCode);
            }
        };
        // Text, QR and image data are Base64-encoded; the line-feed item is the plain digit "3".
        printer.printPOS(PrintType.PRINT_TEXT, base64("CAFÉ CORAÇÃO LTDA\nTotal: R$ 12,50"), callback);
        printer.printPOS(PrintType.PRINT_LINE_FEED, "3".getBytes(StandardCharsets.UTF_8), callback);
        printer.printPOS(PrintType.PRINT_QRCODE, base64("https://nfce.example/q?chave=3519"), callback);
        printer.printBarcode(PrintType.PRINT_BARCODE_EAN_13, "7891234567895".getBytes(StandardCharsets.UTF_8), callback);
        Bitmap logo = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        printer.printPOS(PrintType.PRINT_IMG, Base64.encode(png.toByteArray(), 0), callback);
        // The held tasks run on another thread while the main looper is idled, so callbacks they
        // post are delivered as they go.
        offMainThread(() -> held.forEach(Runnable::run));
        System.out.println("paper:");
        Printer.paper().forEach(line -> System.out.println("  " + line));

        Printer.tearOff();
        // From here on, each task runs at once on the thread that submits it, so printPOS can wait
        // for its own result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two slots because the lambdas cannot assign locals; one slot for each blocking call.
        int[] result = new int[2];
        offMainThread(() -> result[0] = printer.printPOS(PrintType.PRINT_TEXT, base64("2a via")));
        System.out.println("blocking call: " + result[0] + ", paper: " + Printer.paper());
        // An empty text item, to show the code the blocking call returns for it.
        offMainThread(() -> result[1] = printer.printPOS(PrintType.PRINT_TEXT, new byte[0]));
        System.out.println("empty text item: " + result[1]);
    }

    private static byte[] base64(String text) {
        // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks.
        return Base64.encode(text.getBytes(StandardCharsets.UTF_8), 0);
    }

    /** Runs the job on a thread of its own while the main looper delivers the callbacks. */
    private static void offMainThread(Runnable job) throws InterruptedException {
        Thread thread = new Thread(job);
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        // One last idle delivers whatever the job posted just before its thread ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
