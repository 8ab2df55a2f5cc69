package ftdi;

import java.io.ByteArrayOutputStream;

/** Stand-in for an open FTDI port: writes reach the device, reads take what it sent. */
public class FtdiPort {

    public boolean opened = true;

    private final FtdiDriver.Device device;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    FtdiPort(FtdiDriver.Device device) {
        this.device = device;
    }

    synchronized void receive(byte[] data) {
        if (opened) rx.write(data, 0, data.length);
    }

    public synchronized boolean isOpen() {
        return opened;
    }

    public synchronized void close() {
        opened = false;
        device.port = null;
    }

    public synchronized void reset() {
        rx.reset();
    }

    public void setBaudRate(int baudRate) {
    }

    public void setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
    }

    public void setFlowControl(short flowControl) {
    }

    /** Drops what was received and not read yet. */
    public synchronized void clearBuffers(boolean clear, boolean wait) {
        if (clear) rx.reset();
    }

    /** Bit 0x01 drops the receive buffer; transmit (0x02) is never held back here. */
    public synchronized void purge(byte flags) {
        if ((flags & 0x01) != 0) rx.reset();
    }

    public int write(byte[] data, int length) {
        if (!isOpen()) return -1;
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        device.farEnd.accept(out);
        return length;
    }

    public synchronized int available() {
        return rx.size();
    }

    public synchronized int read(byte[] data, int length) {
        byte[] pending = rx.toByteArray();
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, data, 0, n);
        rx.reset();
        rx.write(pending, n, pending.length - n);
        return n;
    }
}
