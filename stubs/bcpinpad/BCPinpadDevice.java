package bcpinpad;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for a BC pinpad at the far end of a USB link, working on the link's byte streams.
 * Frames are 0x16 + text + 0x17 + CRC16 (high byte first, over the text and the 0x17): a bad CRC
 * is answered with NAK (0x15), a good one with ACK (0x06) and then the reply, "CMD" + status
 * "000" + a 3-digit length + data, where the data is the pinpad's identity for GIN, for GTS the
 * timestamp that TLI (acquirer N2 + timestamp N10) last loaded for the acquirer (else for "00",
 * else "0000000000"), and the command's own input for the others. The commands that wait for the
 * cardholder send an NTM notification first. CAN (0x18) is answered with EOT (0x04); NAK from the host resends the last
 * reply.
 */
public final class BCPinpadDevice {

    private static final List<String> WAIT_FOR_CARDHOLDER = Arrays.asList("GCR", "GOC", "GPN", "RMC", "CKE");

    private final Consumer<byte[]> toHost;
    private final String model;
    private final String serial;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Map<String, String> timestamps = new HashMap<>();
    private byte[] lastReply;
    /** While set, commands that wait for the cardholder get only their notification. */
    public volatile boolean cardholderAway;
    /** Line noise: this many coming replies go out with their CRC spoiled. */
    public volatile int noisyReplies;
    /** Line noise: this many coming replies lose their second half (a NAK brings them whole). */
    public volatile int cutReplies;
    /** Line noise: this many coming frames from the host arrive with their first byte spoiled. */
    public volatile int noisyFrames;

    public BCPinpadDevice(Consumer<byte[]> toHost, String model, String serial) {
        this.toHost = toHost;
        this.model = model;
        this.serial = serial;
    }

    /** Bytes the host sent. */
    public synchronized void received(byte[] data) {
        for (byte b : data) {
            if (frame.size() == 0) {
                if (b == 0x16) frame.write(b);
                else if (b == 0x18) toHost.accept(new byte[] {0x04});
                else if (b == 0x15 && lastReply != null) toHost.accept(lastReply);
                continue;
            }
            frame.write(b);
            byte[] bytes = frame.toByteArray();
            int end = indexOf(bytes, (byte) 0x17);
            if (end < 0 || bytes.length < end + 3) continue;
            frame.reset();
            byte[] text = Arrays.copyOfRange(bytes, 1, end + 1);
            if (noisyFrames > 0) {
                noisyFrames--;
                text[0] ^= 0x01;
            }
            int crc = crc16(text);
            if (bytes[end + 1] != (byte) (crc >> 8) || bytes[end + 2] != (byte) crc) {
                toHost.accept(new byte[] {0x15});
                continue;
            }
            toHost.accept(new byte[] {0x06});
            answer(new String(text, 0, text.length - 1, StandardCharsets.US_ASCII));
        }
    }

    private void answer(String command) {
        String name = command.substring(0, 3);
        String input = command.length() > 6 ? command.substring(6) : "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (WAIT_FOR_CARDHOLDER.contains(name)) {
            write(out, frame("NTM", "AGUARDE " + name));
            if (cardholderAway) {
                toHost.accept(out.toByteArray());
                return;
            }
        }
        if (name.equals("TLI") && input.length() >= 12) {
            timestamps.put(input.substring(0, 2), input.substring(2, 12));
        }
        String data = name.equals("GIN")
                ? String.format(Locale.US, "%-20s%-19s%-1s%-20s%-4s%-16s%-20s",
                        "BC STAND-IN", model, "C", "1.0.0", "1.08", "EMV 1.0", serial)
                : name.equals("GTS") ? timestamps.getOrDefault(input, timestamps.getOrDefault("00", "0000000000"))
                : input;
        lastReply = frame(name, data);
        if (noisyReplies > 0) {
            noisyReplies--;
            byte[] spoiled = lastReply.clone();
            spoiled[spoiled.length - 1] ^= 0x01;
            write(out, spoiled);
        } else if (cutReplies > 0) {
            cutReplies--;
            out.write(lastReply, 0, lastReply.length / 2);
        } else {
            write(out, lastReply);
        }
        toHost.accept(out.toByteArray());
    }

    private static byte[] frame(String name, String data) {
        byte[] text = String.format(Locale.US, "%s000%03d%s\u0017", name, data.length(), data)
                .getBytes(StandardCharsets.US_ASCII);
        int crc = crc16(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x16);
        write(out, text);
        out.write(crc >> 8);
        out.write(crc & 0xFF);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static int indexOf(byte[] bytes, byte value) {
        for (int i = 1; i < bytes.length; i++) {
            if (bytes[i] == value) return i;
        }
        return -1;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
