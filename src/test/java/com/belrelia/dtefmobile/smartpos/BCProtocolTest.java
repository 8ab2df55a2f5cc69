/*
 * Tests UsbBCProtocol over a simulated USB link under Robolectric. attach() sets the device model
 * and creates a BCPinpadDevice that sends through UsbHostShadow and receives from it. It then
 * registers a USB device so the protocol finds a pinpad. Each command's reply data is copied into
 * the shared out buffer, which out() reads and clears. Flags on the device inject bad CRCs, short
 * replies, refused frames or a silent cardholder, so tests can check retries and cancel.
 */
package com.belrelia.dtefmobile.smartpos;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHostShadow.class)
public class BCProtocolTest {

    /**
     * CDTEFMobile receives the messages shown during cardholder commands and on models routed to
     * the operator display; tests read them back with getMensagem.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final CDTEFMobile tef = new CDTEFMobile();
    private final UsbBCProtocol protocol = new UsbBCProtocol(context, tef);
    /**
     * Shared reply buffer; the commands fill it, and out() empties it between reads.
     */
    private final byte[] out = new byte[256];

    private BCPinpadDevice attach() {
        ShadowBuild.setModel("SMARTPOS S1");
        BCPinpadDevice pinpad = new BCPinpadDevice(UsbHostShadow::send, "PPC930", "SN0001");
        UsbHostShadow.attach(pinpad::received);
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Vendor 0x079B, product 0x0028, with an IN endpoint 0x81 (top bit set) and an OUT
        // endpoint 0x02. The final true grants USB permission to the registered device.
        shadowOf(usb).addOrUpdateUsbDevice(UsbHostShadow.device(0x079B, 0x0028, new int[] {0x81, 0x02}), true);
        return pinpad;
    }

    private String out() {
        // trim drops the trailing zero bytes, as they are below U+0020, and the fill keeps one
        // reply from leaking into the next read.
        String text = new String(out).trim();
        java.util.Arrays.fill(out, (byte) 0);
        return text;
    }

    @Test
    public void sessionCommands() {
        attach();
        assertEquals(0, protocol.open());
        assertEquals(0, protocol.display("BEM-VINDO"));
        assertEquals(0, protocol.displayEx("LINHA"));
        assertEquals(0, protocol.close("ATE LOGO"));
        assertEquals(0, protocol.abort());
    }

    @Test
    public void getInfoGivesThePinpadsIdentity() {
        attach();
        assertEquals(0, protocol.getInfo("00", out));
        assertEquals("BC STAND-IN", out().substring(0, 11));
    }

    /**
     * getCard and checkEvent show "AGUARDE" plus the command name. goOnChip sends the amount,
     * "004" with tag 9F26, and "000" for the empty third argument: 12 + 3 + 4 + 3 = 22 characters.
     */
    @Test
    public void cardholderCommandsShowTheNotificationAndKeepTheReplyFromTheSameRead() {
        attach();
        assertEquals(0, protocol.getCard("0099000000001000", out));
        assertEquals("0099000000001000", out());
        assertEquals("AGUARDE GCR", tef.getMensagem());
        assertEquals(0, protocol.getPin("1001234", out, null));
        assertEquals("1001234", out());
        assertEquals(0, protocol.goOnChip("000000001000", "9F26", "", out));
        assertEquals("0000000010000049F26000", out());
        assertEquals(0, protocol.removeCard("RETIRE O CARTAO"));
        assertEquals(0, protocol.checkEvent("1110", out));
        assertEquals("1110", out());
        assertEquals("AGUARDE CKE", tef.getMensagem());
    }

    @Test
    public void dataCommandsReturnWhatThePinpadSent() {
        attach();
        assertEquals(0, protocol.encryptBuffer("1010123456789ABCDEF", out));
        assertEquals("1010123456789ABCDEF", out());
        // finishChip below follows the same pattern: "00000" plus "004" and 9F27 gives
        // "000000049F27".
        assertEquals(0, protocol.getDUKPT("301", out));
        assertEquals("301", out());
        assertEquals(0, protocol.finishChip("00000", "9F27", out));
        assertEquals("000000049F27", out());
        assertEquals(0, protocol.genericCmd("03008  9F26", out));
        assertEquals("03008  9F26", out());
        assertEquals(0, protocol.chipDirect("10005ABCDE0", out));
        assertEquals("10005ABCDE0", out());
        assertEquals(0, protocol.tableLoadInit("052612170001"));
        assertEquals(0, protocol.tableLoadRec("01005ABCDE"));
        assertEquals(0, protocol.tableLoadEnd());
        assertEquals(0, protocol.getTimeStamp("05", out));
        assertEquals("2612170001", out());
        assertEquals(0, protocol.changeParameter("000000002000"));
    }

    @Test
    public void cancelWhileThePinpadWaitsGives13() throws Exception {
        // With cardholderAway set, getPin gets no completion. The other thread calls cancel()
        // after 500 ms, and getPin must then return 13.
        attach().cardholderAway = true;
        Thread cancel = new Thread(() -> {
            tef.Sleep(500);
            protocol.cancel();
        });
        cancel.start();
        assertEquals(13, protocol.getPin("1001234", out, null));
        cancel.join();
    }

    @Test
    public void replyWithABadCrcIsAnsweredByNakAndReadAgain() {
        // One corrupted reply: the protocol answers NAK and must still return the correct data on
        // the next read.
        attach().noisyReplies = 1;
        assertEquals(0, protocol.getDUKPT("301", out));
        assertEquals("301", out());
    }

    @Test
    public void replyCutShortIsAnsweredByNakAndReadWholeAfterwards() {
        attach().cutReplies = 1;
        assertEquals(0, protocol.getDUKPT("301", out));
        assertEquals("301", out());
    }

    @Test
    public void frameRefusedWithNakIsSentAgain() {
        // The device refuses the first frame with NAK, so the protocol must send it again and
        // still get the echoed data.
        attach().noisyFrames = 1;
        assertEquals(0, protocol.encryptBuffer("1010123456789ABCDEF", out));
        assertEquals("1010123456789ABCDEF", out());
    }

    /**
     * No USB device is registered. open returns 15, getInfo maps the failure to 34, and table,
     * data and card commands map it to 31.
     */
    @Test
    public void noPinpadOnTheLinkGives31Or34AsEachCommandMapsIt() {
        assertEquals(15, protocol.open());
        assertEquals(34, protocol.getInfo("00", out));
        assertEquals(31, protocol.tableLoadInit("000000000001"));
        assertEquals(31, protocol.encryptBuffer("1", out));
        assertEquals(31, protocol.getCard("00", out));
    }

    @Test
    public void displayOnAModelWithItsOwnPinpadGoesToTheOperatorDisplay() {
        ShadowBuild.setModel("GPOS700");
        // On GPOS700 the text goes to the TEF message split after 16 characters: "VALOR R$ 10,00
        // A" then "PROVADO".
        assertEquals(0, protocol.display("VALOR R$ 10,00 APROVADO"));
        assertEquals("VALOR R$ 10,00 A\nPROVADO", tef.getMensagem());
        assertEquals(0, protocol.displayEx("OLA"));
        assertEquals("OLA", tef.getMensagem());
    }

    @Test
    public void crc16AndResultMapping() {
        assertEquals(0x1021, protocol.makeCRC16(new byte[] {1}));
        // 0x31C3 is the CRC-16/XMODEM check value for "123456789", and the single byte 1 gives the
        // polynomial 0x1021 itself.
        assertEquals(0x31C3, protocol.makeCRC16("123456789".getBytes()));
        // Expected mapping: -3 becomes 34, 6 becomes 0, and 20, 21 and 41 become 33. 11, 13, 15
        // and 31 pass through unchanged.
        int[][] mapped = {{-3, 34}, {6, 0}, {21, 33}, {11, 11}, {13, 13}, {15, 15}, {31, 31}, {20, 33}, {41, 33}};
        for (int[] pair : mapped) assertEquals(pair[1], protocol.trataRetorno(pair[0]));
    }
}
