package app.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import usbhost.UsbHostShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHostShadow.class, UsbHostShadow.Manager.class})
public class UsbPortHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<byte[]> transfers = new ArrayList<>();

    @Before
    public void attach() {
        UsbHostShadow.attach(transfers::add);
    }

    private UsbPortHandler open() {
        return open(true);
    }

    private UsbPortHandler open(boolean permitted) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(UsbHostShadow.device(9144, 4, new int[0], new int[] {0x81, 0x01}), permitted);
        return new UsbPortHandler(context);
    }

    @Test
    public void opensTheDs100iAndFindsItsEndpoints() {
        UsbPortHandler port = open();
        assertEquals(0x81, port.inEndpoint.getAddress());
        assertEquals(0x01, port.outEndpoint.getAddress());
    }

    @Test
    public void firstOpenWaitsForTheUsersGrant() throws Exception {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Thread user = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            usb.getDeviceList().values().forEach(device -> shadowOf(usb).addOrUpdateUsbDevice(device, true));
        });
        user.start();
        assertEquals(0x81, open(false).inEndpoint.getAddress());
        user.join();
    }

    @Test
    public void openWithoutTheDeviceThrows() {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(UsbHostShadow.device(9144, 5, new int[0], new int[] {0x81, 0x01}), true);
        Exception e = assertThrows(Exception.class, () -> new UsbPortHandler(context));
        assertEquals("Nao existem dispositivos conectados", e.getMessage());
    }

    @Test
    public void smallMessageGoesInOneTransferAndLargeInPaddedChunks() {
        UsbPortHandler port = open();
        port.writeData("ABC");
        assertArrayEquals("ABC".getBytes(), transfers.get(0));

        transfers.clear();
        char[] big = new char[32000];
        Arrays.fill(big, 'x');
        port.writeData(new String(big));
        assertEquals(3, transfers.size());
        for (byte[] chunk : transfers) assertEquals(15000, chunk.length);
        assertEquals('x', transfers.get(2)[1999]);
        assertEquals(0, transfers.get(2)[2000]);
    }

    @Test
    public void readsUntilTheEndOfFrame() {
        UsbPortHandler port = open();
        UsbHostShadow.send("\u0002OK\u0003".getBytes());
        StringBuffer reply = new StringBuffer();
        assertEquals(1, port.readData(reply, 5000));
        assertEquals("OK", reply.toString());

        // 64-byte packets: the first ends in a space, the second in the first byte of "ç".
        String text = "x".repeat(62) + " " + "y".repeat(63) + "ça";
        UsbHostShadow.send(("\u0002" + text + "\u0003").getBytes(StandardCharsets.UTF_8));
        reply.setLength(0);
        port.readData(reply, 5000);
        assertEquals(text, reply.toString());
    }

    @Test
    public void readWithNothingArrivingThrowsAndSecondCloseThrows() {
        UsbPortHandler port = open();
        assertThrows(Exception.class, () -> port.readData(new StringBuffer(), 100));
        port.closeConnection();
        Exception e = assertThrows(Exception.class, port::closeConnection);
        assertEquals("Porta USB ja fechada", e.getMessage());
    }
}
