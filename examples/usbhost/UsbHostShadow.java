/*
 * Shadows UsbDeviceConnection so that bulk transfers reach a far end set up in the test. OUT
 * transfers go at once to the Consumer set by attach. IN transfers take bytes from the toHost
 * buffer that send() fills; if it is empty, they wait up to the transfer's timeout. toHost serves
 * as both the buffer and the monitor, so send() can wake a waiting read. device() builds UsbDevice
 * objects whose interfaces hold bulk endpoints at the given addresses, for ShadowUsbManager to
 * list. The nested Manager returns null from openDevice until permission is granted.
 */
package usbhost;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The USB host's part under Robolectric: OUT bulk transfers reach the attached device, IN
 * transfers return what the device sent, waiting at most the transfer's timeout.
 */
@Implements(UsbDeviceConnection.class)
public class UsbHostShadow extends ShadowUsbDeviceConnection {

    /**
     * The far end starts as a no-op, so OUT transfers made before attach are dropped.
     */
    private static Consumer<byte[]> device = data -> { };
    /**
     * Bytes the device has sent that no IN transfer has read yet; also the lock for every access
     * to them.
     */
    private static final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

    /** Attaches the far end: it gets each OUT transfer and answers through {@link #send}. */
    public static void attach(Consumer<byte[]> farEnd) {
        synchronized (toHost) {
            device = farEnd;
            // Drops bytes left over from an earlier far end.
            toHost.reset();
        }
    }

    /** The device sends these bytes to the host. */
    public static void send(byte[] data) {
        synchronized (toHost) {
            toHost.write(data, 0, data.length);
            // Wakes any IN transfer waiting for data.
            toHost.notifyAll();
        }
    }

    /** A device with the given interfaces, each holding its bulk endpoints (address | 0x80 = IN). */
    public static UsbDevice device(int vendorId, int productId, int[]... interfaces) {
        UsbInterface[] list = new UsbInterface[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            // Each interface is numbered by its position and has class 0xFF.
            list[i] = new UsbInterface(i, 0, "if" + i, 0xFF, 0, 0);
            UsbEndpoint[] endpoints = new UsbEndpoint[interfaces[i].length];
            for (int e = 0; e < endpoints.length; e++) {
                // Every endpoint is bulk with a 64-byte packet size; the address alone sets the
                // direction.
                endpoints[e] = new UsbEndpoint(interfaces[i][e], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            }
            list[i].setEndpoints(endpoints);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(list);
        // The name ends in "00" plus the decimal product id: 4 gives "/dev/bus/usb/001/004", and
        // 0x0028 gives ".../0040".
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, vendorId, productId, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** The host's UsbManager: as on a device, openDevice gives null until the user grants permission. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Grants a connection only after the device has been given permission.
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // OUT: the slice from offset is copied and handed to the far end on this thread, and the
        // whole length is reported as sent.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);
            device.accept(data);
            return length;
        }
        synchronized (toHost) {
            long deadline = System.currentTimeMillis() + timeout;
            try {
                // The loop guards against spurious wake-ups and waits only for the time that is
                // left; Math.max keeps the wait at 1 ms or more, since wait(0) would wait with no
                // limit.
                while (toHost.size() == 0 && System.currentTimeMillis() < deadline) {
                    toHost.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                // Restores the flag and goes on to return whatever has already arrived.
                Thread.currentThread().interrupt();
            }
            byte[] pending = toHost.toByteArray();
            // Delivers at most length bytes and keeps the rest for the next read: 10 pending with
            // length 4 copies 4 and leaves 6.
            int n = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, offset, n);
            toHost.reset();
            toHost.write(pending, n, pending.length - n);
            // -1 when nothing arrived before the deadline, or when length is zero.
            return n > 0 ? n : -1;
        }
    }
}
