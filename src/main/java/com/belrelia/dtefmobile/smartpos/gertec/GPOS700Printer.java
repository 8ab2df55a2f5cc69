/*
 * Drives a receipt printer through the SDK Printer class. It queues text, image, QR code, barcode
 * and line feed requests and prints them in order on a background task. The callback forms of
 * printPOS and printBarcode check each request with the base class, store it in a fixed 20-slot
 * queue and start an ExecutePrint task when none is running; the int forms wrap them and block
 * until the callback fires. Each run connects a new Printer and works through every slot queued
 * before its loop ends. Its onPostExecute then clears the printed slots, moves leftovers to the
 * front, starts another run if any remain and notifies the callbacks with one shared result. The
 * queue arrays, the last-index counter and the running flag are written under the instance lock by
 * the queueing methods and onPostExecute, and text helpers for stripping or converting accented
 * characters sit alongside.
 */
package com.belrelia.dtefmobile.smartpos.gertec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;

import com.belrelia.dtefmobile.CFuncoesComuns;
import com.belrelia.dtefmobile.printer.PrintType;
import com.belrelia.dtefmobile.printer.SmartPrinter;
import com.belrelia.dtefmobile.smartpos.BaseSmartPrinter;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import wangpos.sdk4.libbasebinder.Printer;

public final class GPOS700Printer extends BaseSmartPrinter {

    private static final Logger LOGGER = Log.getLogger(GPOS700Printer.class);

    /**
     * Created anew by bindService at the start of each print run and set to null when connecting
     * fails.
     */
    private Printer mPrinter;

    /**
     * Index of the last filled queue slot, so the queue holds iIndiceListaPendencias + 1 items and
     * -1 means empty.
     */
    private int iIndiceListaPendencias = -1;

    /**
     * Slots 0 to iIndiceListaPendencias are filled; onPostExecute resets printed slots to DEFAULT
     * or null and shifts the unprinted ones down.
     */
    private final PrintType[] iType;
    /**
     * Parallel arrays: slot i holds the type, payload and callback of the i-th pending item.
     */
    private final byte[][] btDados;
    private final SmartPrinter.PrinterCallback[] callbacks;
    /**
     * Holds the last base class check result, and cutPaper also writes it; the background loop
     * keeps its own result in printResult.
     */
    private int iRes = 0;

    private final int TAM_MAX_FILA = 20;
    /**
     * Set true in onPreExecute and false in onPostExecute, so startPrint does not launch a second
     * task while a run is in progress.
     */
    private boolean bThreadRunning = false;
    /**
     * Font size passed to printStringBase for PRINT_TEXT items.
     */
    private final int TAM_FONTE = 17;

    /**
     * Allocates the fixed-size queue arrays once; no printer connection is made here.
     */
    public GPOS700Printer(Context context) {
        super(context);

        LOGGER.debug("onCreate:Inicio");

        iType = new PrintType[TAM_MAX_FILA];
        btDados = new byte[TAM_MAX_FILA][];
        callbacks = new SmartPrinter.PrinterCallback[TAM_MAX_FILA];

        LOGGER.debug("onCreate:Fim");
    }

    /**
     * Builds the Printer on a separate thread and blocks on a zero-permit semaphore until that
     * thread releases it, then reports success when mPrinter is non-null.
     */
    private boolean bindService() {
        boolean conexao = false;

        final Semaphore semaforo = new Semaphore(0);

        new Thread() {
            public void run() {
                mPrinter = new Printer(getContext());
                semaforo.release();
            }
        }.start();

        try {
            semaforo.acquire();
        } catch (final InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
            // An interrupted wait counts as a failed connection, so the run fails every queued
            // item.
            mPrinter = null;
        }

        if (mPrinter != null) {
            conexao = true;
        }

        return conexao;
    }

    @Override
    public int printPOS(PrintType type, byte[] data) {
        // The early error paths call the callback before acquire is reached; the release still
        // leaves a permit, so acquire returns at once instead of hanging.
        final Semaphore semaphore = new Semaphore(0);
        // The callback may run on another thread, so the result goes through an AtomicInteger.
        final AtomicInteger atomicInteger = new AtomicInteger();

        printPOS(type, data,
                new SmartPrinter.PrinterCallback() {
                    @Override
                    public void onSuccess() {
                        atomicInteger.set(0);
                        semaphore.release();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        atomicInteger.set(errorCode);
                        semaphore.release();
                    }
                });

        try {
            // aguarda o resultado
            semaphore.acquire();
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }

        // If the wait is interrupted, the value returned is whatever the callback has set so far,
        // which is 0 if it has not run.
        return atomicInteger.get();
    }

    @Override
    public synchronized void printPOS(PrintType type, byte[] data,
                         SmartPrinter.PrinterCallback printerCallback) {
        LOGGER.debug("print: inicio");

        // The base class result is checked first; a nonzero value is reported through the
        // callback and the item is not queued.
        iRes = super.printPOS(type, data);

        if (iRes != 0) {
            printerCallback.onError(iRes, "");
            return;
        }

        // Reserves the next slot before the capacity check; the check undoes the increment when
        // the queue is full.
        ++iIndiceListaPendencias;

        LOGGER.debug("print: iIndiceListaPendencias=" + iIndiceListaPendencias);

        // A 21st item without an intervening print run reports -1 through the callback and is
        // not queued.
        if (iIndiceListaPendencias >= TAM_MAX_FILA) {
            iIndiceListaPendencias--;
            printerCallback.onError(-1, "");
            return;
        }

        iType[iIndiceListaPendencias] = type;
        btDados[iIndiceListaPendencias] = data;
        callbacks[iIndiceListaPendencias] = printerCallback;

        // If a run is already active, startPrint does nothing and the running loop picks this slot
        // up when it rereads the last index.
        startPrint(printerCallback);
    }

    @Override
    public int printBarcode(PrintType type, byte[] data) {
        final Semaphore semaphore = new Semaphore(0);
        final AtomicInteger atomicInteger = new AtomicInteger();

        printBarcode(type, data,
                new SmartPrinter.PrinterCallback() {
                    @Override
                    public void onSuccess() {
                        atomicInteger.set(0);
                        semaphore.release();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        atomicInteger.set(errorCode);
                        semaphore.release();
                    }
                });

        try {
            // aguarda o resultado
            semaphore.acquire();
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return atomicInteger.get();
    }

    @Override
    public synchronized void printBarcode(PrintType type, byte[] data,
                             SmartPrinter.PrinterCallback printerCallback) {
        // Same queueing rules as printPOS, with the request checked by the base class printBarcode
        // instead.
        iRes = super.printBarcode(type, data);

        if (iRes != 0) {
            printerCallback.onError(iRes, "");
            return;
        }

        iIndiceListaPendencias++;
        LOGGER.debug("printBarcode: iIndiceListaPendencias=" + iIndiceListaPendencias);

        if (iIndiceListaPendencias >= TAM_MAX_FILA) {
            iIndiceListaPendencias--;
            printerCallback.onError(-1, "");
            return;
        }

        iType[iIndiceListaPendencias] = type;
        btDados[iIndiceListaPendencias] = data;
        callbacks[iIndiceListaPendencias] = printerCallback;

        startPrint(printerCallback);
    }

    @Override
    public void startPrint(SmartPrinter.PrinterCallback printerCallback) {
        // From the queueing methods and from onPostExecute the index is at least 0 here, so only
        // bThreadRunning decides. AsyncTask.execute runs onPreExecute on the calling thread before
        // returning, so the flag is already true for any later call.
        if (iIndiceListaPendencias == -1 || !bThreadRunning) {
            new ExecutePrint(printerCallback).execute();
        }
    }

    /**
     * One print run: the background step prints slots from 0 upward. The completion step notifies
     * this task's own callback plus the callback of every slot it handled.
     */
    private class ExecutePrint extends AsyncTask<String, Void, Integer> {

        private final SmartPrinter.PrinterCallback printerCallback;

        /**
         * Next slot to print; when the background step ends it equals the number of slots this run
         * handled, which onPostExecute uses to clear and shift the queue.
         */
        int iIndicePendencia;

        private ExecutePrint(SmartPrinter.PrinterCallback printerCallback) {
            this.printerCallback = printerCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LOGGER.debug("executePrint: onPreExecute");

            bThreadRunning = true;
            iIndicePendencia = 0;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            LOGGER.debug("executePrint: doInBackground");

            // Stays -1 when an exception escapes the loop, so every callback of the run gets
            // onError(-1).
            int returnValue = -1;
            try {
                if (!bindService()) {
                    LOGGER.error("print: Impressora nao encontrada ou nao foi possivel conectar");

                    mPrinter = null;
                    // Every item queued so far fails with this run.
                    iIndicePendencia = ultimaPendencia() + 1;

                    return -1;
                }

                LOGGER.debug("executePrint: doInBackground iIndiceListaPendencias = "
                        + iIndiceListaPendencias);

                // Overwritten by each text, image and QR item. Line feed and barcode items do not
                // change it.
                int printResult = 0;

                // The condition rereads iIndiceListaPendencias on every pass, so items queued
                // while this task is running are printed in the same run instead of starting a new
                // task. It is read under the lock, so an item being queued is seen whole.
                while (iIndicePendencia <= ultimaPendencia()) {
                    LOGGER.debug("executePrint: doInBackground iIndiceListaPendencias = ["
                            + iIndiceListaPendencias
                            + "] iIndicePendencia = ["
                            + iIndicePendencia
                            + "]");

                    switch (iType[iIndicePendencia]) {
                        case PRINT_LINE_FEED:
                        case PRINT_AUTOMATIC_LINE_FEED: {
                            // A non-numeric payload leaves this at 0, so only print(0) runs; the
                            // payload "3" prints three empty lines and then print(0).
                            int iNumLF = 0;

                            String sBuffer = new String(btDados[iIndicePendencia],
                                    StandardCharsets.UTF_8);

                            LOGGER.debug("Print:doInBackground: sBuffer(1)=[" + sBuffer + "]");

                            if (CFuncoesComuns.isNumeric(sBuffer)) {
                                iNumLF = Integer.parseInt(sBuffer);

                                LOGGER.debug("print: iNumLF=[" + iNumLF + "]");
                            }

                            for (int iIndTL = 0; iIndTL < iNumLF; iIndTL++) {
                                printText("");
                            }

                            print(0);
                        }
                        break;
                        case PRINT_TEXT: {
                            // Text, image and QR payloads are Base64 encoded. Barcode and line
                            // feed payloads are plain UTF-8.
                            byte[] byBuffer = Base64.decode(btDados[iIndicePendencia], Base64.DEFAULT);
                            printResult = printTextEx(byBuffer);

                            if (printResult != 0) {
                                LOGGER.debug("Print:doInBackground: printString=" + printResult);
                            }

                            // Text items end with print(1), while the other item types end with
                            // print(0).
                            print(1);
                        }
                        break;
                        case PRINT_CUT_PAPER: {
                            printResult = cutPaper();
                        }
                        break;
                        case PRINT_IMG_BMP:
                        case PRINT_IMG: {
                            byte[] byBuffer = Base64.decode(btDados[iIndicePendencia], Base64.DEFAULT);

                            // Obtem a imagem
                            Bitmap png = BitmapFactory.decodeByteArray(byBuffer, 0, byBuffer.length);

                            printResult = printImage(png);
                            if (printResult != 0) {
                                LOGGER.debug("Print: doInBackground printImage=" + printResult);
                            }

                            print(0);
                        }
                        break;
                        case PRINT_QRCODE: {
                            byte[] byBuffer = Base64.decode(btDados[iIndicePendencia], Base64.DEFAULT);
                            printResult = printQR(byBuffer);

                            if (printResult != 0) {
                                LOGGER.debug("Print doInBackground: printQRCode=" + printResult);
                            }

                            print(0);
                        }
                        break;
                        case PRINT_BARCODE_AZTEC:
                        case PRINT_BARCODE_CODABAR:
                        case PRINT_BARCODE_CODE_39:
                        case PRINT_BARCODE_CODE_93:
                        case PRINT_BARCODE_CODE_128:
                        case PRINT_BARCODE_EAN_8:
                        case PRINT_BARCODE_EAN_13:
                        case PRINT_BARCODE_ITF:
                        case PRINT_BARCODE_MAXICODE:
                        case PRINT_BARCODE_PDF_417:
                        case PRINT_BARCODE_QR_CODE:
                        case PRINT_BARCODE_RSS_14:
                        case PRINT_BARCODE_RSS_EXPANDED:
                        case PRINT_BARCODE_UPC_A:
                        case PRINT_BARCODE_UPC_E:
                        case PRINT_BARCODE_UPC_EAN_EXTENSION: {
                            String sValor = new String(btDados[iIndicePendencia],
                                    StandardCharsets.UTF_8);

                            // The status from printBarCode is not stored, so a barcode item never
                            // changes printResult.
                            printBarCode(iType[iIndicePendencia].getValue(), sValor);

                            print(0);
                        }
                        break;

                        default: {
                            LOGGER.error("Print doInBackground: Tipo invalido");
                        }
                        break;
                    }

                    iIndicePendencia++;

                    // Waits 250 ms after every item, so a run of four items spends about one
                    // second sleeping.
                    SystemClock.sleep(250);
                }

                // The run's result is the printResult of its last text, image or QR item. For
                // example, text returning 5 followed by an image returning 0 gives 0 for the whole
                // run.
                returnValue = printResult;
            } catch (Exception e) {
                e.printStackTrace();
                // Every item queued so far fails with this run.
                iIndicePendencia = ultimaPendencia() + 1;
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Integer iRetPar) {
            super.onPostExecute(iRetPar);

            LOGGER.debug("executePrint: onPostExecute Result=[" + iRetPar + "]");

            // Every caller whose item this run printed hears its result once.
            Set<SmartPrinter.PrinterCallback> aNotificar = new LinkedHashSet<>();
            aNotificar.add(printerCallback);

            // Locks the same monitor as the queueing methods, so no item can be added while slots
            // are cleared and shifted.
            synchronized (GPOS700Printer.this) {
                for (int iCnt = 0; iCnt < iIndicePendencia; iCnt++) {
                    aNotificar.add(callbacks[iCnt]);
                    iType[iCnt] = PrintType.DEFAULT;
                    btDados[iCnt] = null;
                    callbacks[iCnt] = null;
                }

                // Items queued after the loop ended move to the front and start the next run.
                int iNaoImpressos = iIndiceListaPendencias + 1 - iIndicePendencia;
                // Example: last index 4 and iIndicePendencia 3 give iNaoImpressos 2, so slots 3
                // and 4 move to 0 and 1 and the last index becomes 1.
                for (int iCnt = 0; iCnt < iNaoImpressos; iCnt++) {
                    iType[iCnt] = iType[iIndicePendencia + iCnt];
                    btDados[iCnt] = btDados[iIndicePendencia + iCnt];
                    callbacks[iCnt] = callbacks[iIndicePendencia + iCnt];
                }

                // Cleared before the restart below so that startPrint actually launches the next
                // task.
                bThreadRunning = false;
                // Back to -1, or to the last moved item, so the next queued item goes after them.
                iIndiceListaPendencias = iNaoImpressos - 1; // -1 indica que não existe mais registros na lista

                if (iNaoImpressos > 0) {
                    // The first leftover item's callback becomes the new task's own callback; the
                    // notification set dedupes it against its slot entry.
                    startPrint(callbacks[0]);
                }
            }

            // Runs after the lock is released. Every callback gets the same run result: onSuccess
            // for 0, or onError with that code and an empty message.
            for (SmartPrinter.PrinterCallback callback : aNotificar) {
                if (iRetPar == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(iRetPar, "");
                }
            }
        }
    }

    /**
     * A synchronized read, so the background loop sees index updates made under the lock by other
     * threads.
     */
    private synchronized int ultimaPendencia() {
        return iIndiceListaPendencias;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * drops every non-ASCII char. "ação" becomes "acao", and a char with no ASCII base, such as
     * "€", is removed entirely.
     */
    public static String removerAcentos(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = str.replaceAll("[^\\p{ASCII}]", "");
        return str;
    }

    /**
     * Replaces only the listed accented vowels and ç and ñ in both cases; other non-ASCII chars
     * pass through unchanged, unlike removerAcentos. "Ação" becomes "Acao".
     */
    public String convertToASCII2(String text) {
        text = text.replaceAll("[ãâàáä]","a");
        text = text.replaceAll("[êèéë]","e");
        text = text.replaceAll("[îìíï]", "i");
        text = text.replaceAll("[õôòóö]", "o");
        text = text.replaceAll("[ûúùü]", "u");
        text = text.replaceAll("[ÃÂÀÁÄ]","A");
        text = text.replaceAll("[ÊÈÉË]","E");
        text = text.replaceAll("[ÎÌÍÏ]", "I");
        text = text.replaceAll("[ÕÔÒÓÖ]", "O");
        text = text.replaceAll("[ÛÙÚÜ]","U");
        text = text.replace('ç', 'c');
        text = text.replace('Ç', 'C');
        text = text.replace('ñ', 'n');
        text = text.replace('Ñ','N');


        return text;
    }

    public static String UTF8toISO(String word){

        // Charset.encode replaces chars outside ISO-8859-1 with '?', so "é" survives but "€5"
        // becomes "?5".
        byte[] buffer = StandardCharsets.ISO_8859_1.encode(StandardCharsets.UTF_8.decode(ByteBuffer.wrap(word.getBytes(StandardCharsets.UTF_8)))).array();
        return new String (buffer, StandardCharsets.ISO_8859_1);
    }

    private void printClear() throws RemoteException {
        mPrinter.clearPrintDataCache();
    }

    private void print(int iNumberOfFeedLines) throws RemoteException {
        mPrinter.printInit();
        mPrinter.printPaper(iNumberOfFeedLines);
        mPrinter.printFinish();
    }

    private void printPaper(int paperSize) throws RemoteException {
        mPrinter.printPaper(paperSize);
        updateCountPrintLines(paperSize);
    }

    private int printQR(String qrCodeContent) throws RemoteException {
        return mPrinter.printQRCode(qrCodeContent);
    }

    /**
     * Decodes the payload as UTF-8. An empty string prints nothing and returns 0; otherwise 320 is
     * passed to printQRCode and also converted through getPixelsToLines for the line count.
     */
    private int printQR(byte[] bDados) throws RemoteException {
        int iRes = 0;

        String sBuffer = null;
        try {
            sBuffer = new String(bDados,
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        if (!"".equals(sBuffer)) {
            iRes = mPrinter.printQRCode(sBuffer, 320);

            updateCountPrintLines(getPixelsToLines(320));
        }

        return iRes;
    }

    /**
     * Prints the bitmap centered at its own width and height, then adds its height, converted
     * through getPixelsToLines, to the line count.
     */
    private int printImage(Bitmap newpng) throws RemoteException {
        int iRes = -1;

        if (newpng != null) {
            iRes = mPrinter.printImageBase(newpng, newpng.getWidth(), newpng.getHeight(), Printer.Align.CENTER, 0);
            updateCountPrintLines(getPixelsToLines(newpng.getHeight()));
        }
        return iRes;
    }

    /**
     * Prints one left-aligned string with size argument 20 and counts it as one line; the line
     * feed case calls it with "" to produce blank lines.
     */
    private int printText(String data) throws RemoteException {
        int iRes = mPrinter.printString(data, 20, Printer.Align.LEFT, false, false);

        updateCountPrintLines(1);

        return iRes;
    }

    private int printText(byte[] bDados) throws RemoteException {
        int iRes = 0;

        String sBuffer = null;
        try {
            sBuffer = new String(bDados,
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        if (!"".equals(sBuffer)) {
            iRes = mPrinter.printString(sBuffer, 20, Printer.Align.LEFT, false, false);

            updateCountPrintLines(1);
        }

        return iRes;
    }

    /**
     * Passes the number of text lines to printStringBase and adds the same number to the line
     * count.
     */
    private int printTextEx(byte[] bDados) throws RemoteException {
        int iRes = 0;

        String sBuffer = null;
        int iTamString = 0;

        try {
            sBuffer = new String(bDados,
                    StandardCharsets.UTF_8);

            // split drops trailing empty strings, so "A\nB\nC" counts 3 and "A\nB\n" counts 2.
            iTamString = sBuffer.split("\n").length;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        if (!"".equals(sBuffer)) {
            iRes = mPrinter.printStringBase(sBuffer, 0, 0, iTamString , TAM_FONTE, Printer.Align.LEFT, false, false, false);

            updateCountPrintLines(iTamString);
        }

        return iRes;
    }

    /**
     * Obtem o status da impressora, registra no log a mensagem de erro, se houver, e retorna o codigo de status
     */
    private int printStatus() {
        int iStatusImpr = 0;
        int[] statusImpressora = new int[2]; // posicao 0 = codigo de status da impressora

        try {
            iStatusImpr = mPrinter.getPrinterStatus(statusImpressora);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (iStatusImpr == 0) {
            if (statusImpressora[0] == 1) {
                LOGGER.debug("Print:onPostExecute: parameter error");
            } else if (statusImpressora[0] == 6) {
                LOGGER.debug("Print:onPostExecute: not executable");
            } else if (statusImpressora[0] == 138) {
                LOGGER.debug("Print:onPostExecute: lack paper (sem papel)");
            } else if (statusImpressora[0] == 139) {
                LOGGER.debug("Print:onPostExecute: overhead (superaquecimento)");
            }
        }

        iRes = statusImpressora[0];

        return iRes;
    }

    // Imprime o codigo de barras sId no tipo iTipo; valor vazio nao e impresso
    private int printBarCode(int iTipo, String sId) throws Exception {
        // The value 70 is passed to printBarCodeBase and also converted through getPixelsToLines
        // for the line count.
        int iQtdeLinhasImpressas = 70;
        int iStatus = 0;

        if ((sId != null) && (!sId.equals(""))) {
            iStatus = mPrinter.printBarCodeBase(sId, getBarcodeType(iTipo), Printer.BarcodeWidth.NORMAL, iQtdeLinhasImpressas, 10);

            updateCountPrintLines(getPixelsToLines(iQtdeLinhasImpressas));
        }

        return iStatus;
    }

    private int cutPaper() {
        iRes = 0;

        return 0;
    }

    /**
     * Maps the numeric codes 6 to 22 to SDK barcode types; any other value leaves the result null.
     */
    private Printer.BarcodeType getBarcodeType(int parBarcodeType) {
        Printer.BarcodeType barcodeType = null;

        switch (parBarcodeType) {
            case 6:
                barcodeType = Printer.BarcodeType.AZTEC;
                break;
            case 7:
                barcodeType = Printer.BarcodeType.CODABAR;
                break;
            case 8:
                barcodeType = Printer.BarcodeType.CODE_39;
                break;
            case 9:
                barcodeType = Printer.BarcodeType.CODE_93;
                break;
            case 10:
                barcodeType = Printer.BarcodeType.CODE_128;
                break;
            case 11:
                barcodeType = Printer.BarcodeType.DATA_MATRIX;
                break;
            case 12:
                barcodeType = Printer.BarcodeType.EAN_8;
                break;
            case 13:
                barcodeType = Printer.BarcodeType.EAN_13;
                break;
            case 14:
                barcodeType = Printer.BarcodeType.ITF;
                break;
            case 15:
                barcodeType = Printer.BarcodeType.MAXICODE;
                break;
            case 16:
                barcodeType = Printer.BarcodeType.PDF_417;
                break;
            case 17:
                barcodeType = Printer.BarcodeType.QR_CODE;
                break;
            case 18:
                barcodeType = Printer.BarcodeType.RSS_14;
                break;
            case 19:
                barcodeType = Printer.BarcodeType.RSS_EXPANDED;
                break;
            case 20:
                barcodeType = Printer.BarcodeType.UPC_A;
                break;
            case 21:
                barcodeType = Printer.BarcodeType.UPC_E;
                break;
            case 22:
                barcodeType = Printer.BarcodeType.UPC_EAN_EXTENSION;
                break;
        }

        return barcodeType;
    }

    @Override
    public boolean init() {
        return true;
    }
}
