package ftdi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the FTDI D2xx USB-serial driver: the members SatChannel calls, over in-memory byte
 * pipes to devices attached with {@link #attach}.
 */
public final class FtdiDriver {

    public static class DriverException extends Exception {
        public DriverException(String message) {
            super(message);
        }
    }

    public static class DeviceInfo {
        public final int type;

        DeviceInfo(int type) {
            this.type = type;
        }
    }

    /** An attached device: what the host writes goes to its far end, which answers with send. */
    public static class Device {
        public final DeviceInfo info;
        final Consumer<byte[]> farEnd;
        FtdiPort port;

        Device(int type, Consumer<byte[]> farEnd) {
            this.info = new DeviceInfo(type);
            this.farEnd = farEnd;
        }

        /** The device sends these bytes to the host's open port. */
        public void send(byte[] data) {
            FtdiPort open = port;
            if (open != null) open.receive(data);
        }
    }

    private static final FtdiDriver INSTANCE = new FtdiDriver();
    private static final List<Device> attached = new ArrayList<>();

    public final List<Device> devices = new ArrayList<>();
    /** This many coming opens give a port that did not open. */
    public static int failingOpens;

    public static FtdiDriver getInstance(Context context) throws DriverException {
        if (context == null) throw new DriverException("no context");
        return INSTANCE;
    }

    public static synchronized Device attach(int type, Consumer<byte[]> farEnd) {
        Device device = new Device(type, farEnd);
        attached.add(device);
        return device;
    }

    public static synchronized void detach(Device device) {
        attached.remove(device);
    }

    public static synchronized void rescan() {
        synchronized (INSTANCE) {
            INSTANCE.devices.clear();
            INSTANCE.devices.addAll(attached);
        }
    }

    public int countDevices(Context context) {
        return devices.size();
    }

    public synchronized FtdiPort openByIndex(Context context, int index) {
        if (index < 0 || index >= devices.size()) return null;
        Device device = devices.get(index);
        device.port = new FtdiPort(device);
        if (failingOpens > 0) {
            failingOpens--;
            device.port.opened = false;
        }
        return device.port;
    }
}
