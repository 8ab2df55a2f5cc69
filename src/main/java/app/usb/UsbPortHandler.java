package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import lombok.SneakyThrows;

/**
 * Owns a single USB bulk connection. The constructor opens it at once, so constructing throws when
 * no matching device is attached, the user grants no access within 30 s or either interface cannot
 * be claimed.
 */
public final class UsbPortHandler {
    public UsbManager usbManager;

    public UsbDevice device;

    public UsbDeviceConnection connection;

    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;

    public UsbInterface usbInterface;

    public final Context context;

    public DebugLog logger = null;

    public UsbPortHandler(Context context) {
        this.logger = new DebugLog();

        this.context = context;

        // Any failure in openConnection propagates out of the constructor; @SneakyThrows lets
        // checked exceptions through undeclared.
        this.openConnection();
    }

    //Metodo usado para iniciar a comunicação com o SDK umas vez
    @SneakyThrows
    public final void openConnection() {

        this.logger.logEntry("iniciarComunicacao", Log.VERBOSE, "");

        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        try {
            // Look for the DS100i-SDK device (vendor 9144, product 4)
            for (UsbDevice d : this.usbManager.getDeviceList().values()) {
                // Both the product and vendor ids must match, and the first match wins. Null
                // entries in the device map are skipped.
                if (d != null && d.getProductId() == 4 && d.getVendorId() == 9144) {
                    this.device = d;
                    break;
                }
            }

            if (this.device == null) throw new Exception("Nao existem dispositivos conectados");

            this.logger.log(Log.DEBUG, "Dispositivo DS100i-SDK detectado");
        } catch (Exception ex) {
            this.logger.log(Log.DEBUG, "Erro ao listar dispositivos: " + ex.getMessage());
            throw ex;
        }

        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".USB_PERMISSION"), 0);
        this.usbManager.requestPermission(this.device, permissionIntent);

        // The request is answered by the user later: wait up to 30 s for the grant, since
        // openDevice gives null without it.
        for (int i = 0; i < 300 && !this.usbManager.hasPermission(this.device); i++) {
            Thread.sleep(100);
        }

        this.connection = this.usbManager.openDevice(this.device);

        if (this.connection == null) throw new Exception("Sem permissao de acesso ao dispositivo USB");

        try {
            try {
                UsbInterface usbInterface0 = this.device.getInterface(0);

                // Interface 0 is claimed before interface 1, both with force=true. Only interface
                // 1 supplies the data endpoints, and a failed claim on either aborts the open.
                if (this.connection.claimInterface(usbInterface0, true)) {
                    this.usbInterface = this.device.getInterface(1);

                    if (this.connection.claimInterface(this.usbInterface, true)) {

                        // Endpoint 0 is taken as input and endpoint 1 as output; the interface
                        // must list them in that order.
                        this.inEndpoint = this.usbInterface.getEndpoint(0);
                        this.outEndpoint = this.usbInterface.getEndpoint(1);
                    } else {
                        throw new Exception("Erro ao realizar abertura de comunicacao USB");
                    }
                } else {
                    throw new Exception("Erro ao realizar abertura de comunicacao USB");
                }
            } catch (Exception ex) {
                this.logger.log(Log.DEBUG, "Erro iniciar comunicacao: " + ex.getMessage());
                throw ex;
            }
        } catch (Throwable ex) {
            // Any failure during the claim steps closes the connection and leaves it null, so a
            // later closeConnection reports the port as already closed.
            this.connection.close();
            this.connection = null;
            throw ex;
        }

        this.logger.logExit("iniciarComunicacao");
    }

    //Metodo usado para encerrar a comunicação com o SDK
    @SneakyThrows
    public final void closeConnection() {

        this.logger.logEntry("fecharComunicacao", Log.VERBOSE, "");

        try {
            // A second close throws instead of being a no-op.
            if (this.connection != null) {
                this.connection.close();

                this.connection = null;
            } else {
                throw new Exception("Porta USB ja fechada");
            }
        } catch (Exception ex) {
            this.logger.log(Log.DEBUG, "Erro ao fechar comunicacao: " + ex.getMessage());
            throw ex;
        }

        this.logger.logExit("fecharComunicacao");
    }

    //Metodo usado envio das mensagens ao SDK
    @SneakyThrows
    public final int writeData(String writeData) {

        this.logger.logEntry("escreverDados", Log.VERBOSE, writeData);

        //loop para realizar quebra de mensagem enviada maior que o limite do buffer usb
        try {

            // The 15000 limit below applies to UTF-8 bytes, not characters.
            byte[] commandEncodeBytes = writeData.getBytes("UTF-8");

            byte[] actualCommand;

            int totalRead;
            int totalSended = 0;

            // Payloads under 15000 bytes go out in one transfer, counted as one write in the log.
            if (commandEncodeBytes.length < 15000) {
                int total = this.connection.bulkTransfer(this.outEndpoint, commandEncodeBytes, commandEncodeBytes.length, 1000);

                if (total <= 0) throw new Exception("Erro ao realizar escrita na porta USB");

                totalSended = 1;

            } else {

                int actualBufferIndex = 15000;
                int lastIndex = 0;

                while (lastIndex < commandEncodeBytes.length) {

                    // Every chunk is a fresh 15000-byte array sent at full length, so the last
                    // chunk is zero-padded. For example, 32000 bytes go out as 15000, 15000, then
                    // 2000 data bytes plus 13000 zeros.
                    actualCommand = new byte[15000];
                    totalRead = 0;

                    for (int i = lastIndex; i < actualBufferIndex; i++) {
                        if (i == commandEncodeBytes.length)
                            break;

                        actualCommand[totalRead++] = commandEncodeBytes[i];
                    }

                    int total = this.connection.bulkTransfer(this.outEndpoint, actualCommand, actualCommand.length, 1000);

                    if (total <= 0) throw new Exception("Erro ao realizar escrita na porta USB");

                    // The window advances by what the device accepted, so a short transfer resends
                    // the remainder. Once a padded chunk is accepted, lastIndex passes the end and
                    // the loop stops.
                    lastIndex += total;
                    actualBufferIndex += total;
                    totalSended++;

                    Thread.sleep(10);
                }
            }

            this.logger.log(Log.DEBUG, "Quantidade de escritas realizadas = [" + totalSended + "]");

        } catch (Exception ex) {
            this.logger.log(Log.DEBUG, "Erro ao realizar escrita do comando: " + ex.getMessage());

            throw ex;
        }

        this.logger.logExit("escreverDados");

        // Always returns 1; failures surface only as exceptions.
        return 1;
    }

    @SneakyThrows
    public final int readData(StringBuffer returnData, int timeOut) {

        this.logger.logEntry("lerDados", Log.VERBOSE, "byRef");

        try {
            byte[] byteBuffer;
            byte[] readBuffer;

            int resultReader = 0;

            // timeOut works as an idle timeout: each packet received pushes the deadline out
            // again.
            long waitFrameEnd = System.currentTimeMillis() + timeOut;
            int maxAcceptedPacketSize = 1024;
            int totalRead = 0;
            ByteArrayOutputStream received = new ByteArrayOutputStream();

            while (waitFrameEnd > System.currentTimeMillis()) {
                byteBuffer = new byte[maxAcceptedPacketSize];
                readBuffer = new byte[4096];

                // The read size is the smallest of 1024, 4096 and the endpoint's max packet size.
                // For a 64-byte endpoint, each read asks for 64 bytes.
                int packetSize = Math.min(Math.min(maxAcceptedPacketSize, readBuffer.length), this.inEndpoint.getMaxPacketSize());
                resultReader = this.connection.bulkTransfer(this.inEndpoint, byteBuffer, packetSize, 1000);

                if (resultReader > 0) {
                    // Only the bytes received are kept; the reply is decoded once it is whole, so
                    // a character split across two packets stays whole.
                    received.write(byteBuffer, 0, resultReader);

                    if (this.logger.isEndOfFrame(byteBuffer)) break;

                    waitFrameEnd = System.currentTimeMillis() + timeOut;
                }
                // Counts loop passes, empty reads included; used only for the log.
                totalRead++;

                Thread.sleep(20);
            }

            this.logger.log(Log.DEBUG, "Quantidade de leituras realizadas = [" + totalRead + "]");

            // trim() strips what stands at the two ends of the whole reply, such as its STX and ETX.
            returnData.append(new String(received.toByteArray(), "UTF-8").trim());

            // Throws only when the last read got nothing and nothing was gathered at all. Data
            // gathered without an end-of-frame is returned normally once the deadline passes.
            if (resultReader <= 0 && returnData.length() == 0) {
                throw new Exception("Erro ao realizar leitura na porta USB");
            }

        } catch (Exception ex) {
            this.logger.log(Log.DEBUG, "Erro ao realizar leitura do comando: " + ex.getMessage());
            throw ex;
        }

        this.logger.logExit("lerDados");

        return 1;
    }
}
