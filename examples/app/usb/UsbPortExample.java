package app.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import usbhost.UsbHostShadow;

/** Opens the DS100i-SDK port, writes a message, reads the reply and closes it twice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHostShadow.class)
public class UsbPortExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(UsbHostShadow.device(9144, 4, new int[0], new int[] {0x81, 0x01}), true);
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        UsbHostShadow.attach(data -> device.write(data, 0, data.length));

        UsbPortHandler port = new UsbPortHandler(context);
        System.out.println("opened: " + port.device.getDeviceName());
        port.writeData("\u0002PING 42\u0003");
        System.out.println("device received: " + device.toString(StandardCharsets.UTF_8).replace("\u0002", "<STX>").replace("\u0003", "<ETX>"));

        UsbHostShadow.send("\u0002PONG 42\u0003".getBytes(StandardCharsets.UTF_8));
        StringBuffer reply = new StringBuffer();
        port.readData(reply, 2000);
        System.out.println("readData: " + reply.toString().replace("\u0002", "<STX>").replace("\u0003", "<ETX>"));

        port.closeConnection();
        System.out.println("closed");
        try {
            port.closeConnection();
        } catch (Exception e) {
            System.out.println("second close: " + e.getMessage());
        }
    }
}
