/*
 * Implements a framed request and reply exchange with a pinpad over a byte transport that
 * subclasses supply through sendMessage and receiveMessage. Each operation builds an ASCII
 * request: a three-letter command, usually followed by a zero-padded three-digit length and its
 * data. It passes the request to executeCommand, which frames it with createCommand (0x16, text,
 * 0x17, CRC-16) and resends it up to a retry count until the device answers with byte 6.
 * receiveCommand then reads the reply, checks its CRC and returns the payload with 6 in front, or
 * a one-byte code that trataRetorno turns into a result number. Most operations read the first
 * three payload characters as the device status. The long-running ones loop: they show NTM
 * notification text through CDTEFMobile.mensagem and check the shared cancel flag after each empty
 * read, while a frame arriving right behind another is kept in response_aux for the next
 * receiveCommand call.
 */
package com.belrelia.dtefmobile.smartpos;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CFuncoesComuns;
import org.apache.commons.lang3.StringUtils;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Subclasses provide only the two transport methods; framing, retries, CRC checking and status
 * parsing all stay here, and each PinpadProtocol call is answered as an int, with data copied into
 * outBuf only when the parsed status is 0.
 */
public abstract class BCProtocol implements PinpadProtocol {
    private static final Logger LOGGER = Log.getLogger(BCProtocol.class);

    /**
     * Expected to fill data from the start and return the number of bytes read, or a value of 0 or
     * below when nothing arrived; every caller here treats only a positive return as data.
     */
    protected abstract int receiveMessage(byte[] data, int timeoutMiliseconds);

    /**
     * Its return value is compared with SERIAL_OK, SERIAL_NOT_OPEN and SERIAL_ERROR by
     * executeCommand and abort, so implementations report their outcome with those codes.
     */
    protected abstract int sendMessage(byte[] data);

    /**
     * Holds a second frame found after the CRC of the previous one, starting at its 0x16 byte; a
     * non-zero first byte marks it as pending. Clearing is done by zero-filling, which keeps its
     * current length, and a new trailing frame replaces it with a fresh slice.
     */
    private byte[] response_aux = new byte[1028];
    /**
     * Transport results; SERIAL_NO_DATA also travels as a one-byte reply from receiveCommand and,
     * as a signed byte, still equals -3 when widened back to int in the callers' bt[0] checks.
     */
    protected int SERIAL_OK = 0;
    protected int SERIAL_NOT_OPEN = -1;
    protected int SERIAL_ERROR = -2;
    protected int SERIAL_NO_DATA = -3;
    /**
     * Milliseconds: TIMEOUT_NOTIFY is the pause after showing a notification, TIMEOUT_DEFAULT
     * bounds the single-byte reads for ACK and abort, TIMEOUT_BLOCKING is the per-poll wait of
     * most waiting loops, and TIMEOUT_NO_BLOCKING is the wait of receiveCommand() without an
     * argument.
     */
    protected int TIMEOUT_NOTIFY = 500;
    protected int TIMEOUT_DEFAULT = 2000;
    protected int TIMEOUT_BLOCKING = 2000;
    protected int TIMEOUT_NO_BLOCKING = 10000;
    private final CDTEFMobile oDTEFMobile;

    public BCProtocol(CDTEFMobile tef) {
        this.oDTEFMobile = tef;
    }

    /**
     * Logs bytes 1 up to i-1 as text, skipping the leading frame byte; i must not exceed
     * ret.length or copyOfRange throws.
     */
    private void logDebugPP(String tag, byte[] ret, int i) {
        String strDebug = new String(Arrays.copyOfRange(ret, 1, i));
        LOGGER.info(String.format("%s [%s]", tag, strDebug));
    }

    /**
     * Writes the same formatted line both to the logger and to standard output.
     */
    private void logDebugPP(String tag, String msg) {
        LOGGER.info(String.format("%s [%s]", tag, msg));
        System.out.println(String.format("%s [%s]", tag, msg));
    }

    /**
     * Recomputes the CRC over data and compares crc[0] with the high byte and crc[1] with the low
     * byte, the order createCommand writes them in. Casting both to byte lets values of 0x80 and
     * above compare correctly against the signed array bytes. Example: data {0x01} gives 0x1021,
     * so crc must be {0x10, 0x21}.
     */
    protected boolean isValidCRC16(byte[] crc, byte[] data) {
        int crc16 = makeCRC16(data);

        return (byte) (crc16 >> 8) == crc[0] && (byte) (crc16 & 0xFF) == crc[1];
    }

    public CDTEFMobile getDTEFMobile() {
        return oDTEFMobile;
    }

    /**
     * Single-argument read that waits TIMEOUT_BLOCKING.
     */
    private int receiveMessage(byte[] data) {
        return receiveMessage(data, TIMEOUT_BLOCKING);
    }

    /**
     * Writes the single acknowledgement byte 6, the value executeCommand waits for after each
     * send.
     */
    protected void sendACK() {
        byte[] b = {6};
        sendMessage(b);
    }

    /**
     * Waits for one reply byte after a command was sent. Only empty reads count toward the limit:
     * up to three of them, each followed by a 250 ms sleep, before a NAK is sent and
     * SERIAL_NO_DATA returned. Any received byte other than 0xFD ends the loop and is returned as
     * is; executeCommand treats only 6 as accepted.
     */
    protected int receiveACK() {
        int ret = SERIAL_NO_DATA, i = 0;
        final byte[] response = new byte[1];
        do {
            if (receiveMessage(response, TIMEOUT_DEFAULT) > 0) {
                ret = response[0];
            } else {
                i++;
            }
            if (ret == SERIAL_NO_DATA) {
                logDebugPP("[BCProtocol-receiveACK]", "receiveACK: SERIAL_NO_DATA");
                oDTEFMobile.Sleep(250);
            }
        } while (ret == SERIAL_NO_DATA && i < 3);

        // i reaches 3 only when every read was empty, so the NAK goes out only in that case.
        if (ret == SERIAL_NO_DATA && i > 2) {
            logDebugPP("[BCProtocol-receiveACK]", "receiveACK: SERIAL_NO_DATA(2)");
            sendNAK();
        }
        LOGGER.info("receiveACK: ret = " + ret + ", count = " + i);
        return ret;
    }

    /**
     * Byte 21 asks the other side to send again; receiveCommand uses it on bad frames and
     * trataRetorno maps a received 21 to 33.
     */
    protected void sendNAK() {
        byte[] b = {21};
        sendMessage(b);
    }

    /**
     * Reads the header of an ACK-prefixed reply as receiveCommand returns it: bytes 1-3 the
     * command, 4-6 the status, 7-9 the decimal data length. OPN, DSP, RMC and CLO replies report 0
     * without reading a length. Example: {6,'G','I','N','0','0','0','0','1','2',...} returns 12; a
     * non-digit length makes parseInt throw NumberFormatException.
     */
    protected int receiveLength(byte[] in) {

        String cmd, statusTxt, tamResp;

        cmd = new String(Arrays.copyOfRange(in, 1, 4));
        statusTxt = new String(Arrays.copyOfRange(in, 4, 7));

        // Não há tamanho de resposta a ser validado
        if (cmd.equalsIgnoreCase("OPN") || cmd.equalsIgnoreCase("DSP")
                || cmd.equalsIgnoreCase("RMC") // remover cartão
                || cmd.equalsIgnoreCase("CLO")) {

            return 0;
        } else {
            tamResp = new String(Arrays.copyOfRange(in, 7, 10));
            LOGGER.info("receiveLength: cmd = " + cmd);
            LOGGER.info("receiveLength: status = " + statusTxt);
            LOGGER.info("receiveLength: tamResp = " + tamResp);
            return Integer.parseInt(tamResp);
        }
    }

    /**
     * Counts every non-zero byte in the whole array, not only a leading run: {1,0,2} gives 2.
     */
    protected int bufferLength(byte[] buffer) {
        int length = 0;
        for (byte bt : buffer) {
            if (bt != 0) {
                length += 1;
            }
        }
        return length;
    }

    /**
     * Frames sCMD once and sends it up to maxTry times, stopping early on ACK byte 6. A closed
     * port or a send error gives 31 at once. Any other reply byte, such as NAK 21, or an empty
     * wait counts as a failed try, and the last such value is returned. The do-while sends at
     * least once even when maxTry is 0 or less.
     */
    protected int executeCommand(String sCMD, int maxTry) {
        int ret, iCount = 0;
        byte[] toSend;

        toSend = createCommand(sCMD);

        do {
            ret = sendMessage(toSend);

            LOGGER.info("executeCommand: sendMessage = " + ret);

            if (ret == SERIAL_NOT_OPEN) {
                ret = 31;
                break;
            }

            if (ret == SERIAL_OK) {
                ret = receiveACK();
                if (ret == 6) {
                    break;
                }
            } else if (ret == SERIAL_ERROR) {
                ret = 31;
                break;
            }

            iCount++;
        } while (iCount < maxTry);

        LOGGER.info("executeCommand: result = " + ret);

        return ret;
    }

    protected byte[] receiveCommand() {
        return receiveCommand(TIMEOUT_NO_BLOCKING);
    }

    /**
     * Reads one reply frame in up to three attempts, sending NAK after a bad start byte, a missing
     * terminator or a CRC mismatch. On success it returns 6 followed by the payload up to and
     * including the 0x17 terminator, without the start byte or CRC. Failures come back as one
     * byte: SERIAL_NO_DATA for an empty read or three rejected attempts, or 15, 31 or 13 when the
     * first byte is SERIAL_NOT_OPEN, SERIAL_ERROR or 4. An empty read ends the call at once
     * instead of trying again.
     */
    protected byte[] receiveCommand(int timeoutBlocking) {
        int ret, i = 0;
        byte bt = 0;
        byte[] in;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int tentativa = 0; tentativa < 3; tentativa++) {
            // Each try reads into a whole buffer: the one before was cut to what it received
            in = new byte[2048];
            // A previous read may have left the next frame pending
            if (response_aux[0] != 0) {
                // The pending slice's full length is taken as the read length, and the stash is
                // zeroed so the same frame is not delivered twice.
                ret = response_aux.length;
                System.arraycopy(response_aux, 0, in, 0, ret);
                Arrays.fill(response_aux, (byte) 0);
            } else {
                ret = receiveMessage(in, timeoutBlocking);
            }

            if (ret > 0) {
                bt = in[0];
                LOGGER.info("receiveCommand: ret = " + bt + ", len = " + ret);
                in = Arrays.copyOf(in, ret);
            } else {
                return new byte[] {(byte) SERIAL_NO_DATA};
            }

            // The first byte is matched against the transport codes and byte 4 before any parsing;
            // each of these ends the call with a one-byte result and no retry.
            if (bt == SERIAL_NOT_OPEN) {
                return new byte[] {15};
            } else if (bt == SERIAL_ERROR) {
                return new byte[] {31};
            } else if (bt == SERIAL_NO_DATA) {
                return new byte[] {bt};
            } else if (bt == 4) {
                return new byte[] {13};
            } else if (bt != 22) {
                // A first byte other than 0x16 is not a frame start: the first two attempts send
                // NAK and read again, while the third attempt goes on to scan what it has.
                baos = new ByteArrayOutputStream();
                if (tentativa < 2) {
                    sendNAK();
                    continue;
                }
            }

            // Collect the payload up to the end-of-frame byte (0x17)
            for (i = 1; bt != 23 && i < in.length; i++) {
                // The loop stops right after taking the 0x17 terminator, which leaves i on the
                // first CRC byte. The terminator itself goes into baos, because createCommand's
                // CRC covers it too.
                bt = in[i];
                // Any of the byte values 13, 20 or 41 met before the terminator ends the read with
                // that byte alone, discarding what was collected.
                if (bt == 13 || bt == 20 || bt == 41) {
                    return new byte[] {bt};
                }
                // Only bytes with a positive signed value are kept, so zero bytes and bytes 0x80
                // to 0xFF take no part in the payload or the CRC check.
                if (bt > 0) {
                    baos.write(bt);
                }
            }

            logDebugPP("[BCProtocol-receiveCommand]", "i = " + i);
            logDebugPP("[BCProtocol-receiveCommand]", "len(response) =" + ret);

            // Both CRC bytes at in[i] and in[i + 1] must lie inside the buffer, whose length
            // equals ret after the copyOf above. Example: a 10-byte frame with 0x17 at index 7
            // leaves i at 8, and 8 + 1 < 10 passes.
            if (bt != 23 || i + 1 >= in.length) {
                baos = new ByteArrayOutputStream();
                if (tentativa < 2) {
                    sendNAK();
                }
                continue;
            }

            // Example: {22,'O','P','N','0','0','0',23,hi,lo} with ret 10 collects "OPN000" plus
            // 0x17 and checks hi/lo against its CRC. i then moves to 10, nothing is left over, and
            // the call returns {6,'O','P','N','0','0','0',23}.
            if (isValidCRC16(new byte[] {in[i], in[i + 1]}, baos.toByteArray())) {
                i += 2;
                // Bytes after the CRC are kept for the next call only when they begin with another
                // 0x16; anything else after the CRC is dropped.
                if (ret > i) {
                    if (in[i] == 22) {
                        response_aux = Arrays.copyOfRange(in, i, in.length);
                        logDebugPP("[BCProtocol-receiveCommand]",
                                "response_aux.length = " + response_aux.length);
                    } else {
                        logDebugPP("[BCProtocol-receiveCommand]", "CRCOK(3)");
                        Arrays.fill(response_aux, (byte) 0);
                    }
                } else {
                    logDebugPP("[BCProtocol-receiveCommand]", "CRCOK(4)");
                    Arrays.fill(response_aux, (byte) 0);
                }
                logDebugPP("[BCProtocol-receiveCommand]", "CRCOK(0)");
                // The 6 placed in front marks success for callers, who test bt[0] == 6 and then
                // read the command name from bytes 1 to 3.
                ByteArrayOutputStream newIn = new ByteArrayOutputStream();
                newIn.write(6);
                try {
                    newIn.write(baos.toByteArray());
                    return newIn.toByteArray();
                } catch (IOException e) {
                    // write(byte[]) is declared to throw IOException; if it did, the loop would
                    // carry on to the next attempt instead of returning.
                    LOGGER.error(e.getMessage(), e);
                }
            } else {
                baos = new ByteArrayOutputStream();
                if (tentativa < 2) {
                    sendNAK();
                }
            }
        }
        // Reached when all three attempts were rejected.
        return new byte[] {(byte) SERIAL_NO_DATA};
    }

    /**
     * Example: "OPN" becomes {22,'O','P','N',23,hi,lo}, where hi/lo is the CRC of "OPN" plus 0x17,
     * the same coverage receiveCommand checks on replies. getBytes uses the platform default
     * charset. On an exception, whatever was already written is still returned.
     */
    private byte[] createCommand(String command) {
        int crc;
        byte[] buffer;
        ByteArrayOutputStream newCommand = new ByteArrayOutputStream();
        try {
            // Frame: 0x16 + command + 0x17 + CRC16 (high byte, low byte)
            buffer = command.concat("\u0017").getBytes();
            crc = makeCRC16(buffer);

            newCommand.write(22);
            newCommand.write(buffer);
            newCommand.write((byte) (crc >> 8));
            newCommand.write((byte) (crc & 0xFF));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return newCommand.toByteArray();
    }

    /**
     * Drops byte 0 (the 6 marker), the three-letter command name and the trailing 0x17, leaving
     * status, length and data. Example: {6,'E','N','B','0','0','0','0','0','2','A','B',23} gives
     * "000002AB". A reply shorter than five bytes makes copyOfRange throw.
     */
    private byte[] recuperaResp(byte[] response) {
        return Arrays.copyOfRange(response, 4, response.length - 1);
    }

    /**
     * Copies as many bytes as the smallest of the character count, the encoded byte count and
     * outBuf's size allows, with no terminator; bytes of outBuf past that point keep their old
     * values. Example: "ABC" into a 2-byte buffer copies "AB".
     */
    private void copyToBuffer(String value, byte[] outBuf) {
        byte[] src = value.getBytes();
        int len = Math.min(Math.min(value.length(), src.length), outBuf.length);
        System.arraycopy(src, 0, outBuf, 0, len);
    }

    /**
     * Turns a one-byte failure from receiveCommand, or a non-6 result of executeCommand, into the
     * result callers return. SERIAL_NO_DATA gives 34 and 6 gives 0; 15, 11, 13 and 31 pass
     * through; 21 and anything else, including 20 and 41, give 33. None of its outputs is 1, 2 or
     * 41, so the waiting loops stop whenever it is used.
     */
    protected int trataRetorno(int param) {
        int result;
        LOGGER.info("trataRetorno: param = " + param);
        if (param == SERIAL_NO_DATA) {
            result = 34;
        } else if (param == 6) {
            result = 0;
        } else if (param == 21) {
            result = 33;
        } else if (param == 15 || param == 11 || param == 13
                || param == 31) {
            result = param;
        } else {
            result = 33;
        }
        LOGGER.info("trataRetorno: result = " + result);
        return result;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, initial value 0, most significant bit first and no
     * final XOR (the XMODEM variant), kept to 16 bits by masking after every shift. Example: the
     * byte 0x01 reaches bit 15 of extract after seven shifts and only then sets the top bit of
     * sum, giving 0x1021; an empty array returns 0.
     */
    protected int makeCRC16(byte[] data) {
        int crc = 0;
        int extract;
        int sum;
        int i = data.length;
        int b = 0;
        while (i > 0) {
            extract = (data[b] & 0xff) << 8 & 0xffff;
            sum = crc ^ extract;
            for (int j = 0; j < 8; j++) {
                if ((sum & 0x8000) != 0) {
                    crc = ((crc << 1) & 0xffff) ^ 0x1021;
                } else {
                    crc = (crc << 1) & 0xffff;
                }
                extract = (extract << 1) & 0xffff;
                sum = crc ^ extract;
            }
            i -= 1;
            b += 1;
        }
        return crc;
    }

    @Override
    public void cancel() {
        // Only sets the shared cancel flag; the waiting loops read it back through
        // operacaoCancelada() on their next empty read and abort the command themselves.
        oDTEFMobile.setaOperacaoCancelada(true);
    }

    @Override
    public int open(String port) {
        return open();
    }

    @Override
    public int open() {
        // A single attempt is made, and the reply's status digits are not parsed: any ACK-prefixed
        // reply counts as 0. Other replies are mapped through trataRetorno and followed by abort,
        // while an unacknowledged command gives 15.
        int ret = executeCommand("OPN", 1);
        byte[] bt;
        if (ret == 6) {
            bt = receiveCommand();

            if (bt[0] != 6) {
                ret = trataRetorno(bt[0]);
                abort();
            } else {
                ret = 0;
            }

        } else {
            ret = 15;
        }

        return ret;
    }

    @Override
    public int close(String input) {
        byte[] bt;
        int ret;
        String sInput = "CLO";
        // The close text is padded with spaces to 32 characters to match the fixed 032 length
        // field.
        String text = StringUtils.rightPad(input, 32, ' ');
        String sLen = "032";

        sInput += sLen + text;
        ret = executeCommand(sInput, 4);
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sInput = new String(data);
                // The result is the status from the first three payload characters; an
                // unacknowledged command gives 31.
                ret = Integer.parseInt(sInput.substring(0, 3));
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 31;
        }
        return ret;
    }

    @Override
    public int abort() {
        // Sends byte 24 up to three times and reads one reply byte after each. A reply of 4
        // returns 0 at once, and an empty read leaves ret at SERIAL_OK, which is 0 and also ends
        // the loop with 0. Any other reply byte is retried and, after the third try, returned; a
        // failed send returns the transport code straight away.
        int ret = 0, count = 0;

        do {
            ret = sendMessage(new byte[] {24});

            if (ret == SERIAL_OK) {
                byte[] bt = new byte[1];
                if (receiveMessage(bt, TIMEOUT_DEFAULT) > 0) {
                    ret = bt[0];
                }
            } else {
                break;
            }
            if (ret == 4) {
                return 0;
            }
            count++;
        } while (ret != 0 && count < 3);

        return ret;
    }

    @Override
    public int defineWKPAN(String sTable, byte[] sRSA) {
        return 0;
    }

    @Override
    public int display(String input) {
        String text;
        int ret;

        // Models with a USB pinpad get the text on the device through DSP; the others show it on
        // the host through mensagem and report 0 without contacting the pinpad.
        if (SmartUtil.isModelWithUsbPinpad()) {
            return displayPinpad(input);
        }

        // Text longer than 16 characters goes through CFuncoesComuns.quebrar16 before it is shown.
        if (input.length() > 16) {
            text = CFuncoesComuns.quebrar16(input);
            oDTEFMobile.mensagem(text);
        } else {
            oDTEFMobile.mensagem(input);
        }
        ret = 0;
        LOGGER.debug("display: " + ret + ", input=[" + input + "]");
        return ret;
    }

    @Override
    public int displayEx(String input) {
        String text;
        int ret;

        // Same split as display, but the host path shows the text unchanged whatever its length.
        if (SmartUtil.isModelWithUsbPinpad()) {
            return displayPinpadEx(input);
        }

        text = input;
        oDTEFMobile.mensagem(text);

        ret = 0;
        LOGGER.debug("displayEx: " + ret + ", input=[" + input + "]");

        return ret;
    }

    @Override
    public int getPin(String input, byte[] outBuf, byte[] keysAvailable) {
        byte[] bt;
        String sInput = "GPN";
        // Example: input "ABC" gives the request "GPN003ABC".
        String sLen = StringUtils.leftPad(input.length() + "", 3, '0');
        sInput += sLen + input;
        int ret = executeCommand(sInput, 4);

        if (ret == 6) {
            // Polls with TIMEOUT_BLOCKING until a final answer. NTM notifications (2), empty reads
            // (1) and a parsed status of 41 repeat the loop. The final reply, a cancel seen on an
            // empty read, or any mapped failure ends it.
            while (true) {
                bt = receiveCommand(TIMEOUT_BLOCKING);
                if (bt[0] == 6) {
                    String cmd = new String(Arrays.copyOfRange(bt, 1, 4));
                    byte[] data = recuperaResp(bt);
                    sInput = new String(data);
                    if (cmd.equalsIgnoreCase("NTM")) {
                        // A notification payload is status, a three-digit length, then the text,
                        // so two cuts of three characters leave only the text. Example:
                        // "000005HELLO" shows "HELLO".
                        String sMensagem = sInput.substring(3);
                        oDTEFMobile.mensagem(sMensagem.substring(3));

                        try {
                            Thread.sleep(TIMEOUT_NOTIFY);
                        } catch (InterruptedException e) {
                            LOGGER.error(e.getMessage(), e);
                        }

                        ret = 2; // continua
                    } else {
                        // validar os dados recebidos
                        ret = Integer.parseInt(sInput.substring(0, 3));
                        // On status 0, the characters from index 6 on, past status and length, go
                        // to outBuf; the length field itself is not checked here.
                        if (ret == 0 && sInput.length() > 3) {
                            sInput = sInput.substring(6);
                            copyToBuffer(sInput, outBuf);
                        }
                    }
                } else if (bt[0] == SERIAL_NO_DATA) {
                    // A cancel request is checked only after an empty read. If it is set, the flag
                    // is set again, the pinpad gets abort and 13 is returned; otherwise the loop
                    // waits again.
                    if (oDTEFMobile.operacaoCancelada() == 1) {
                        oDTEFMobile.setaOperacaoCancelada(true);
                        abort();
                        ret = 13;
                        break;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = trataRetorno(bt[0]);
                }
                if (ret != 1 && ret != 41 && ret != 2) {
                    break;
                }
            }
        } else {
            // A failed executeCommand result is mapped too: 31 stays 31, a NAK 21 becomes 33 and
            // SERIAL_NO_DATA becomes 34.
            ret = trataRetorno(ret);
        }
        return ret;
    }

    @Override
    public int encryptBuffer(String input, byte[] outBuf) {
        byte[] bt;
        int ret;
        String sInput = "ENB";
        String sLen = StringUtils.leftPad(input.length() + "", 3, '0');
        sInput += sLen + input;
        ret = executeCommand(sInput, 4);

        // Unlike the polling commands, this reads a single reply with the TIMEOUT_NO_BLOCKING
        // wait, and an unacknowledged command returns executeCommand's raw value rather than a
        // trataRetorno result.
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {

                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
                if (ret == 0 && sInput.length() > 3) {
                    int iLenData;
                    // Data is copied only when the three-digit length field after the status is
                    // above zero. Example: "000003XYZ" gives status 0 and length 3, and copies
                    // "XYZ".
                    iLenData = Integer.parseInt(sInput.substring(3, 6));
                    if (iLenData > 0) {
                        sInput = sInput.substring(6);
                        copyToBuffer(sInput, outBuf);
                    }
                }
            } else {
                ret = trataRetorno(bt[0]);
            }
        }

        return ret;
    }

    @Override
    public int getDUKPT(String input, byte[] outBuf) {
        byte[] bt;
        int ret;
        String sInput = "GDU";
        String sLen = StringUtils.leftPad(input.length() + "", 3, '0');
        sInput += sLen + input;
        ret = executeCommand(sInput, 4);

        // Same single-reply handling as encryptBuffer: the raw executeCommand value on failure,
        // and data copied only for status 0 with a non-zero length.
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {

                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
                if (ret == 0 && sInput.length() > 3) {
                    int iLenData;
                    iLenData = Integer.parseInt(sInput.substring(3, 6));
                    if (iLenData > 0) {
                        sInput = sInput.substring(6);
                        copyToBuffer(sInput, outBuf);
                    }
                }
            } else {
                ret = trataRetorno(bt[0]);
            }
        }

        return ret;
    }

    @Override
    public int removeCard(String input) {
        int ret;
        byte[] bt;
        String sInput = "RMC";
        String sLen = StringUtils.leftPad(input.length() + "", 3, '0');
        sInput += sLen + input;
        ret = executeCommand(sInput, 4);

        // Waits like getPin, but on the final reply only the status is returned and nothing is
        // copied.
        if (ret == 6) {

            while (true) {
                bt = receiveCommand(TIMEOUT_BLOCKING);
                if (bt[0] == 6) {
                    String cmd = new String(Arrays.copyOfRange(bt, 1, 4));
                    byte[] data = recuperaResp(bt);
                    sInput = new String(data);

                    if (cmd.equalsIgnoreCase("NTM")) {
                        String sMensagem = sInput.substring(3);
                        oDTEFMobile.mensagem(sMensagem.substring(3));

                        try {
                            Thread.sleep(TIMEOUT_NOTIFY);
                        } catch (InterruptedException e) {
                            LOGGER.error(e.getMessage(), e);
                        }

                        ret = 2; // continua
                    } else {
                        ret = Integer.parseInt(sInput.substring(0, 3));
                    }
                } else if (bt[0] == SERIAL_NO_DATA) {
                    if (oDTEFMobile.operacaoCancelada() == 1) {
                        oDTEFMobile.setaOperacaoCancelada(true);
                        abort();
                        ret = 13;
                        break;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = trataRetorno(bt[0]);
                }
                if (ret != 1 && ret != 41 && ret != 2) {
                    break;
                }
            }
        } else {
            ret = trataRetorno(ret);
        }
        return ret;
    }

    @Override
    public int getInfo(String input, byte[] outBuf) {
        String sInput;
        byte[] bt;
        // The request is always GIN002 followed by 00; an unacknowledged command gives 34.
        int ret = executeCommand("GIN" + "002" + "00", 4);

        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {

                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
                if (ret == 0 && sInput.length() > 3) {
                    int iLenData;
                    iLenData = Integer.parseInt(sInput.substring(3, 6));
                    if (iLenData > 0) {
                        sInput = sInput.substring(6);
                        LOGGER.debug("getInfo: " + sInput);
                        copyToBuffer(sInput, outBuf);
                    }
                }
            } else {
                // dados invalidos
                ret = trataRetorno(bt[0]);
            }
        } else {
            // Serial
            ret = 34;
        }
        return ret;
    }

    @Override
    public int getCard(String input, byte[] outBuf) {
        String sInput;
        byte[] bt;
        int ret;
        String sLen = StringUtils.leftPad(input.length() + "", 3, '0');
        sInput = "GCR" + sLen + input;
        ret = executeCommand(sInput, 4);

        if (ret == 6) {

            // Each poll uses receiveCommand() and so waits TIMEOUT_NO_BLOCKING. Unlike getPin, a
            // parsed status of 41 ends the loop, since only 1 and 2 continue it.
            while (true) {
                bt = receiveCommand();
                logDebugPP("[BCProtocol]", "getCard: " + bt[0]);
                if (bt[0] == 6) {
                    String cmd = new String(Arrays.copyOfRange(bt, 1, 4));
                    byte[] data = recuperaResp(bt);
                    sInput = new String(data);
                    if (cmd.equalsIgnoreCase("NTM")) {

                        String sMensagem = sInput.substring(3);
                        oDTEFMobile.mensagem(sMensagem.substring(3));

                        try {
                            Thread.sleep(TIMEOUT_NOTIFY);
                        } catch (InterruptedException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        ret = 2; // continua
                    } else {
                        ret = Integer.parseInt(sInput.substring(0, 3));
                        if (ret == 0 && sInput.length() > 3) {
                            sInput = sInput.substring(6);
                            copyToBuffer(sInput, outBuf);
                        }
                    }
                } else if (bt[0] == SERIAL_NO_DATA) {
                    if (oDTEFMobile.operacaoCancelada() == 1) {
                        oDTEFMobile.setaOperacaoCancelada(true);
                        abort();
                        ret = 13;
                        break;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = trataRetorno(bt[0]);
                }
                if (ret != 1 && ret != 2) {
                    break;
                }
            }
        } else {
            ret = trataRetorno(ret);
        }

        // Result 31, whether it came from a mapped reply or from executeCommand, is followed by
        // abort before returning.
        if (ret == 31) {
            LOGGER.info("getCard: PP_COMMERR aborting...");
            abort();
        }

        LOGGER.info("getCard: result = " + ret);

        return ret;
    }

    @Override
    public int goOnChip(String sInput, String sTags, String sTagsOpt, byte[] outBuf) {
        int ret;
        byte[] bt;
        LOGGER.debug(String.format("sInput=%s, sTags=%s, sTagsOpt=%s", sInput, sTags, sTagsOpt));
        // Each of the three fields carries its own three-digit length. Example: sInput "AB", sTags
        // "" and sTagsOpt "X" give "GOC002AB000001X".
        sInput =
                "GOC" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput
                        + StringUtils.leftPad("" + sTags.length(), 3, '0') + sTags
                        + StringUtils.leftPad("" + sTagsOpt.length(), 3, '0') + sTagsOpt;

        ret = executeCommand(sInput, 4);
        if (ret == 6) {
            while (true) {
                bt = receiveCommand(TIMEOUT_BLOCKING);
                if (bt[0] == 6) {
                    String cmd = new String(Arrays.copyOfRange(bt, 1, 4));
                    byte[] data = recuperaResp(bt);
                    sInput = new String(data);
                    if (cmd.equalsIgnoreCase("NTM")) {
                        String sMensagem = sInput.substring(3);
                        oDTEFMobile.mensagem(sMensagem.substring(3));

                        try {
                            Thread.sleep(TIMEOUT_NOTIFY);
                        } catch (InterruptedException e) {
                            LOGGER.error(e.getMessage(), e);
                        }

                        ret = 2; // continua
                    } else {
                        // Validar retorno
                        ret = Integer.parseInt(sInput.substring(0, 3));
                        if (ret == 0 && sInput.length() > 3) {
                            sInput = sInput.substring(6);
                            copyToBuffer(sInput, outBuf);
                        }
                    }
                } else if (bt[0] == SERIAL_NO_DATA) {
                    if (oDTEFMobile.operacaoCancelada() == 1) {
                        oDTEFMobile.setaOperacaoCancelada(true);
                        abort();
                        ret = 13;
                        break;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = trataRetorno(bt[0]);
                }
                if (ret != 1 && ret != 41 && ret != 2) {
                    break;
                }
            }
        } else {
            ret = trataRetorno(ret);
        }
        return ret;
    }

    @Override
    public int finishChip(String sInput, String sTags, byte[] outBuf) {
        int ret;
        byte[] bt;
        sInput =
                "FNC" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput
                        + StringUtils.leftPad("" + sTags.length(), 3, '0') + sTags;
        // Two length-prefixed fields as in goOnChip, read as one reply with the
        // TIMEOUT_NO_BLOCKING wait; an unacknowledged command gives 34.
        ret = executeCommand(sInput, 4);
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
                if (ret == 0 && sInput.length() > 3) {

                    int iLenData;
                    iLenData = Integer.parseInt(sInput.substring(3, 6));
                    if (iLenData > 0) {
                        sInput = sInput.substring(6);
                        copyToBuffer(sInput, outBuf);
                    }
                }
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 34;
        }
        return ret;
    }

    @Override
    public int tableLoadInit(String sInput) {
        int ret;
        byte[] bt;
        sInput =
                "TLI" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;

        // Table loading reports the status alone, and an unacknowledged command gives 31;
        // tableLoadRec follows the same pattern.
        ret = executeCommand(sInput, 4);
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 31;
        }

        return ret;
    }

    @Override
    public int tableLoadRec(String sInput) {
        int ret;
        byte[] bt;
        sInput =
                "TLR" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;

        ret = executeCommand(sInput, 4);
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 31;
        }

        return ret;
    }

    @Override
    public int tableLoadEnd() {
        int ret;
        byte[] bt;
        // TLE is sent bare, with no length field or data.
        ret = executeCommand("TLE", 4);
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                String sOut = new String(data);

                ret = Integer.parseInt(sOut.substring(0, 3));
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 31;
        }
        return ret;
    }

    @Override
    public int getTimeStamp(String sInput, byte[] outBuf) {
        String sOut;
        int ret;
        byte[] bt;
        sInput =
                "GTS" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;
        ret = executeCommand(sInput, 4);

        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sOut = new String(data);

                ret = Integer.parseInt(sOut.substring(0, 3));
                if (ret == 0 && sOut.length() > 3) {
                    int iLenData;
                    iLenData = Integer.parseInt(sOut.substring(3, 6));
                    if (iLenData > 0) {
                        try {
                            sOut = sOut.substring(6);
                            LOGGER.debug("getTimeStamp: " + sOut);
                            // Exactly ten bytes are copied. A shorter value or outBuf makes
                            // arraycopy throw before copying anything, and the catch then leaves
                            // outBuf untouched while the call still returns status 0.
                            System.arraycopy(sOut.getBytes(), 0, outBuf, 0, 10);
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            } else {
                // dados invalidos
                ret = trataRetorno(bt[0]);
            }
        } else {
            // Serial
            ret = 31;
        }
        return ret;
    }

    @Override
    public int genericCmd(String sInput, byte[] outBuf) {
        int ret;
        byte[] bt;
        sInput =
                "GEN" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;
        // Waits and copies data the same way as getPin, with GEN as the command.
        ret = executeCommand(sInput, 4);

        if (ret == 6) {

            while (true) {
                bt = receiveCommand(TIMEOUT_BLOCKING);
                if (bt[0] == 6) {
                    String cmd = new String(Arrays.copyOfRange(bt, 1, 4));
                    byte[] data = recuperaResp(bt);
                    sInput = new String(data);
                    if (cmd.equalsIgnoreCase("NTM")) {
                        String sMensagem = sInput.substring(3);
                        oDTEFMobile.mensagem(sMensagem.substring(3));

                        try {
                            Thread.sleep(TIMEOUT_NOTIFY);
                        } catch (InterruptedException e) {
                            LOGGER.error(e.getMessage(), e);
                        }

                        ret = 2; // continua
                    } else {
                        // validar os dados recebidos
                        ret = Integer.parseInt(sInput.substring(0, 3));
                        if (ret == 0 && sInput.length() > 3) {
                            sInput = sInput.substring(6);
                            copyToBuffer(sInput, outBuf);
                        }
                    }
                } else if (bt[0] == SERIAL_NO_DATA) {
                    if (oDTEFMobile.operacaoCancelada() == 1) {
                        oDTEFMobile.setaOperacaoCancelada(true);
                        abort();
                        ret = 13;
                        break;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = trataRetorno(bt[0]);
                }
                if (ret != 1 && ret != 41 && ret != 2) {
                    break;
                }
            }
        } else {
            ret = trataRetorno(ret);
        }
        return ret;
    }

    @Override
    public int chipDirect(String sInput, byte[] outBuf) {
        int ret;
        byte[] bt;
        sInput =
                "CHP" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;
        // Waits and copies data the same way as getPin, with CHP as the command.
        ret = executeCommand(sInput, 4);

        if (ret == 6) {

            while (true) {
                bt = receiveCommand(TIMEOUT_BLOCKING);
                if (bt[0] == 6) {
                    String cmd = new String(Arrays.copyOfRange(bt, 1, 4));
                    byte[] data = recuperaResp(bt);
                    sInput = new String(data);
                    if (cmd.equalsIgnoreCase("NTM")) {
                        String sMensagem = sInput.substring(3);
                        oDTEFMobile.mensagem(sMensagem.substring(3));

                        try {
                            Thread.sleep(TIMEOUT_NOTIFY);
                        } catch (InterruptedException e) {
                            LOGGER.error(e.getMessage(), e);
                        }

                        ret = 2; // continua
                    } else {
                        // validar os dados recebidos
                        ret = Integer.parseInt(sInput.substring(0, 3));
                        if (ret == 0 && sInput.length() > 3) {
                            sInput = sInput.substring(6);
                            copyToBuffer(sInput, outBuf);
                        }
                    }
                } else if (bt[0] == SERIAL_NO_DATA) {
                    if (oDTEFMobile.operacaoCancelada() == 1) {
                        oDTEFMobile.setaOperacaoCancelada(true);
                        abort();
                        ret = 13;
                        break;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = trataRetorno(bt[0]);
                }
                if (ret != 1 && ret != 41 && ret != 2) {
                    break;
                }
            }
        } else {
            ret = trataRetorno(ret);
        }
        return ret;
    }

    @Override
    public int changeParameter(String sInput) {
        byte[] bt;
        int ret;
        sInput =
                "CNG" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;
        // Status-only reply; an unacknowledged command gives 34 here.
        ret = executeCommand(sInput, 4);
        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sInput = new String(data);
                ret = Integer.parseInt(sInput.substring(0, 3));
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 34;
        }
        return ret;
    }

    @Override
    public int checkEvent(String sInput, byte[] outBuf) {
        byte[] bt;
        int ret;
        sInput =
                "CKE" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;
        ret = executeCommand(sInput, 4);

        if (ret == 6) {
            // Polls with the TIMEOUT_NO_BLOCKING wait and, like getCard, keeps looping only on 1
            // and 2.
            while (true) {
                bt = receiveCommand();
                if (bt[0] == 6) {
                    String cmd = new String(Arrays.copyOfRange(bt, 1, 4));
                    byte[] data = recuperaResp(bt);
                    sInput = new String(data);
                    if (cmd.equalsIgnoreCase("NTM")) {
                        String sMensagem = sInput.substring(3);
                        oDTEFMobile.mensagem(sMensagem.substring(3));

                        try {
                            Thread.sleep(TIMEOUT_NOTIFY);
                        } catch (InterruptedException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        ret = 2; // continua
                    } else {
                        ret = Integer.parseInt(sInput.substring(0, 3));
                        if (ret == 0 && sInput.length() > 3) {
                            sInput = sInput.substring(6);
                            copyToBuffer(sInput, outBuf);
                        }
                    }
                } else if (bt[0] == SERIAL_NO_DATA) {
                    if (oDTEFMobile.operacaoCancelada() == 1) {
                        oDTEFMobile.setaOperacaoCancelada(true);
                        abort();
                        ret = 13;
                        break;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = trataRetorno(bt[0]);
                }
                if (ret != 1 && ret != 2) {
                    break;
                }
            }
        } else {
            ret = trataRetorno(ret);
        }
        return ret;
    }

    private int displayPinpad(String input) {
        byte[] bt;
        String sInput;
        int ret;
        LOGGER.info("display: input=[" + input + "]");
        // Padding to 32 characters matches the fixed 032 length field; display commands get only
        // two send attempts.
        sInput = StringUtils.rightPad(input, 32, ' ');

        sInput = "DSP" + "032" + sInput;
        ret = executeCommand(sInput, 2);

        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 31;
        }
        LOGGER.debug("display: " + ret + ", input=[" + input + "]");
        return ret;
    }

    private int displayPinpadEx(String input) {
        byte[] bt;
        String sInput;
        int ret;

        LOGGER.info("displayEx: input=[" + input + "]");
        // The text carries its own three-digit length inside the outer one. Example: "HI" gives
        // "002HI" and then "DEX005002HI".
        sInput = StringUtils.leftPad("" + input.length(), 3, '0') + input;
        sInput = "DEX" + StringUtils.leftPad("" + sInput.length(), 3, '0') + sInput;
        ret = executeCommand(sInput, 2);

        if (ret == 6) {
            bt = receiveCommand();
            if (bt[0] == 6) {
                byte[] data = recuperaResp(bt);
                sInput = new String(data);

                ret = Integer.parseInt(sInput.substring(0, 3));
            } else {
                ret = trataRetorno(bt[0]);
            }
        } else {
            ret = 31;
        }
        LOGGER.debug("display: " + ret + ", input=[" + input + "]");

        return ret;
    }
}
