package sat;

import ftdi.FtdiDriver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for a SAT at the far end of an FTDI port (type 0x05). It decodes SatChannel's frames
 * (STX, 4-byte length, data in 1024-byte blocks each with its XOR checksum and ACK 0x05, or 0x15
 * on a bad block, ETX, or 0x15 for any other byte there; data that does not inflate is the raw
 * command; a frame of at most 3 bytes comes in one go, with no 0x05, and a bad checksum drops it
 * with 0x15), answers the ping "\0" with "SAT" + its version and any other command with
 * the command's own text, deflated and framed in 4096-byte blocks that the host acknowledges.
 */
public final class SatDevice {

    public static final int TYPE = 0x05;

    private static final int HEADER = 0, BLOCK = 1, ETX = 2, REPLY = 3;

    private final int version;
    private final FtdiDriver.Device device;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int state = HEADER;
    private int length;
    private byte[] reply;
    private int replyOffset;
    /** Line noise: this many coming blocks arrive with their first byte flipped. */
    public int noisyBlocks;
    /** Line noise: this many coming replies go out with their middle byte flipped. */
    public int noisyReplies;

    private SatDevice(int version) {
        this.version = version;
        this.device = FtdiDriver.attach(TYPE, this::received);
    }

    /** Attaches a SAT of this version to the FTDI bus. */
    public static SatDevice attach(int version) {
        return new SatDevice(version);
    }

    public void detach() {
        FtdiDriver.detach(device);
    }

    private synchronized void received(byte[] bytes) {
        in.write(bytes, 0, bytes.length);
        byte[] buf = in.toByteArray();
        int pos = 0;
        while (true) {
            int left = buf.length - pos;
            if (state == HEADER) {
                if (left < 1) break;
                if (buf[pos] != 0x02) {
                    pos++;
                    continue;
                }
                if (left < 5) break;
                length = (buf[pos + 1] & 0xFF) | (buf[pos + 2] & 0xFF) << 8
                        | (buf[pos + 3] & 0xFF) << 16 | (buf[pos + 4] & 0xFF) << 24;
                pos += 5;
                data.reset();
                state = BLOCK;
            } else if (state == BLOCK) {
                int block = Math.min(1024, length - data.size());
                if (left < block + 4) break;
                byte[] chunk = new byte[block];
                System.arraycopy(buf, pos, chunk, 0, block);
                if (noisyBlocks > 0 && block > 0) {
                    noisyBlocks--;
                    chunk[0] ^= 0x01;
                }
                byte[] sum = new byte[4];
                for (int i = 0; i < block; i++) sum[i % 4] ^= chunk[i];
                boolean good = Arrays.equals(sum, Arrays.copyOfRange(buf, pos + block, pos + block + 4));
                pos += block + 4;
                boolean raw = length <= 3;
                if (good) {
                    data.write(chunk, 0, block);
                    if (!raw) device.send(new byte[] {0x05});
                    if (data.size() == length) state = ETX;
                } else {
                    device.send(new byte[] {0x15});
                    if (raw) state = HEADER;
                }
            } else if (state == ETX) {
                if (left < 1) break;
                if (buf[pos++] == 0x03) {
                    answer(inflate(data.toByteArray()));
                } else {
                    device.send(new byte[] {0x15});
                    state = HEADER;
                }
            } else {
                if (left < 1) break;
                byte control = buf[pos++];
                if (control == 0x05) {
                    replyOffset += 4096;
                    sendBlock();
                } else if (control == 0x15) {
                    sendBlock();
                } else if (control == 0x03 || control == 0x06) {
                    state = HEADER;
                }
            }
        }
        in.reset();
        in.write(buf, pos, buf.length - pos);
    }

    private void answer(byte[] command) {
        String text = new String(command, StandardCharsets.UTF_8);
        String answer = text.equals("\0") ? "SAT" + version : text;
        reply = deflate(answer.getBytes(StandardCharsets.UTF_8));
        if (noisyReplies > 0) {
            noisyReplies--;
            reply[reply.length / 2] ^= 0x01;
        }
        replyOffset = 0;
        state = REPLY;
        int n = reply.length;
        device.send(new byte[] {0x06, 0x02, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        sendBlock();
    }

    /** The block at replyOffset, or ETX once every block was acknowledged. */
    private void sendBlock() {
        if (replyOffset >= reply.length) {
            device.send(new byte[] {0x03});
            return;
        }
        int n = Math.min(4096, reply.length - replyOffset);
        byte[] block = new byte[n];
        System.arraycopy(reply, replyOffset, block, 0, n);
        device.send(block);
    }

    /** The inflated frame, or the frame itself when it is no whole deflate stream (a raw command). */
    private static byte[] inflate(byte[] frame) {
        Inflater inflater = new Inflater();
        inflater.setInput(frame);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished() && !inflater.needsInput()) {
                out.write(buf, 0, inflater.inflate(buf));
            }
            return inflater.finished() ? out.toByteArray() : frame;
        } catch (DataFormatException e) {
            return frame;
        } finally {
            inflater.end();
        }
    }

    private static byte[] deflate(byte[] plain) {
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }
}
