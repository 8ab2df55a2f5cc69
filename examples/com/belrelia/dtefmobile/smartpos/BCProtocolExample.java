/*
 * Runs a BC exchange between UsbBCProtocol and a simulated pinpad over the shadowed USB host. The
 * pinpad receives each OUT transfer through UsbHostShadow.attach and answers through
 * UsbHostShadow.send, so the protocol's bulk reads see its replies. After a normal open, display,
 * getInfo, getCard, tableLoadInit and close, a second getCard is left without a card, and cancel()
 * ends it from another thread.
 */
package com.belrelia.dtefmobile.smartpos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import bcpinpad.BCPinpadDevice;
import com.belrelia.dtefmobile.CDTEFMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import usbhost.UsbHostShadow;

/** Talks BC to the stand-in pinpad on USB: open, display, getInfo, getCard, TLI, close, cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHostShadow.class)
public class BCProtocolExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("SMARTPOS S1");
        // The simulated pinpad sends its replies straight into the host's IN buffer.
        BCPinpadDevice pinpad = new BCPinpadDevice(UsbHostShadow::send, "PPC930", "SN0001");
        UsbHostShadow.attach(pinpad::received);
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // One interface with bulk endpoints 0x81 (IN) and 0x02 (OUT).
        shadowOf(usb).addOrUpdateUsbDevice(UsbHostShadow.device(0x079B, 0x0028, new int[] {0x81, 0x02}), true);

        CDTEFMobile tef = new CDTEFMobile();
        UsbBCProtocol protocol = new UsbBCProtocol(context, tef);
        System.out.println("open: " + protocol.open());
        System.out.println("display: " + protocol.display("BEM-VINDO"));
        byte[] info = new byte[100];
        System.out.println("getInfo: " + protocol.getInfo("00", info) + " [" + new String(info).trim() + "]");
        byte[] card = new byte[64];
        // Forty characters, reused by the cancelled getCard below.
        String input = "0099000000001000261217120000" + "0000000000" + "00";
        System.out.println("getCard: " + protocol.getCard(input, card) + " [" + new String(card).trim()
                + "], operator display showed [" + tef.getMensagem() + "]");
        System.out.println("tableLoadInit: " + protocol.tableLoadInit("000000000001"));
        System.out.println("close: " + protocol.close("ATE LOGO"));

        // With the cardholder away, getCard has no card to finish with and blocks until cancel()
        // runs about a second later.
        pinpad.cardholderAway = true;
        Thread cancel = new Thread(() -> {
            tef.Sleep(1000);
            protocol.cancel();
        });
        cancel.start();
        System.out.println("getCard cancelled: " + protocol.getCard(input, card));
        // Waits for the cancelling thread before the test ends.
        cancel.join();
    }
}
