/*
 * Drives a complete BC sale against an in-memory USDK device service under Robolectric. The device
 * gets its keys, is registered as the binder that bindService delivers, and shares its model with
 * Build.MODEL; the pinpad then comes from Pinpad.create with callbacks that print to the console.
 * Synchronous commands print their result or PinpadOutput. getCard, goOnChip, genericCmd and
 * removeCard return a code and hand their output to the results queue, which next() drains. Each
 * card and each key press is put on the device before the command that reads it.
 */
package com.alnolix.lar.bc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.cardreader.Card;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Runs the BC commands of a sale on the APOS device stand-in through the factory-made pinpad. */
@RunWith(RobolectricTestRunner.class)
public class PinpadExample {

    /**
     * Output handlers (results::add) put their outputs here from whatever thread they run on, and
     * next() takes them in order.
     */
    private final LinkedBlockingQueue<PinpadOutput> results = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UDeviceService device = new UDeviceService("APOS A8", "A8-000123", "V1.4.2", 1);
        // Loads KAP (1,1) with a 16-byte key at index 6 and a DUKPT key, with a 10-byte second
        // value, at index 5; each value is parsed from hex.
        UPinpad.Keys keys = device.kap(new KAPId(1, 1));
        keys.putKey(6, BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210"));
        keys.putDukptKey(5, BytesUtil.hexString2Bytes("6AC292FAA1315B4D858AB3A3D7D5933A"),
                BytesUtil.hexString2Bytes("FFFF9876543210E00000"));
        // A bindService call that resolves to this component gets the device object as its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(UDeviceService.ACTION, UDeviceService.ACTION + ".Service"), device);
        ShadowBuild.setModel("APOS A8");

        Map<String, Object> properties = new HashMap<>();
        properties.put("context", app);
        Pinpad pinpad = Pinpad.create(properties, new PinpadCallbacks() {
            @Override
            public void onShowMessage(int id, String message) {
                System.out.println("  screen: " + (message == null ? "#" + id : message.replace("\n", " / ")));
            }

            @Override
            public int onShowPinEntry(String message, long amount, int digits) {
                System.out.println("  screen: PIN " + "*".repeat(digits) + " (amount " + amount + ")");
                return 0;
            }

            @Override
            public void onAbort() {
                System.out.println("  screen: aborted");
            }
        });
        // A one-element array, because the lambda cannot assign a local variable.
        int[] opened = new int[1];
        // Opening waits for the service connection, which is delivered only when the main looper
        // runs, so the call goes to another thread while this one idles the looper.
        offMainThread(() -> opened[0] = pinpad.open());
        System.out.println("open: " + opened[0]);

        System.out.println("GIN 00: " + pinpad.getInfo("00"));
        System.out.println("TLI: " + pinpad.tableLoadInit("002612170001"));
        // The replace applies only to the formatted AID, which is zero-padded to 32 characters;
        // the label stays space-padded to 16. That gives 1+2+2+2+2+32+16 = 57 characters.
        String aid = "1" + "01" + "01" + "01" + "07" + String.format("%-32s", "A0000000041010").replace(' ', '0')
                + String.format("%-16s", "MASTERCARD");
        // The record is "01", the three-digit length ("057") and the AID text.
        System.out.println("TLR: " + pinpad.tableLoadRec("01" + String.format("%03d", aid.length()) + aid));
        System.out.println("TLE: " + pinpad.tableLoadEnd());
        System.out.println("GTS: " + pinpad.getTimeStamp("00"));
        System.out.println("ENB: " + pinpad.encryptBuffer("100" + "00112233445566778899AABBCCDDEEFF" + "1122334455667788"));
        // The input of the previous line with letters in its first three-character field, to show
        // how encryptBuffer answers it.
        System.out.println("ENB with letters in a digit field: " + pinpad.encryptBuffer("1XX" + "00112233445566778899AABBCCDDEEFF" + "1122334455667788"));
        System.out.println("GDU: " + pinpad.getDUKPT("300"));

        // Forty characters (2+2+12+6+6+10+2), reused for both the swipe and the chip read.
        String getCard = "00" + "99" + "000000001000" + "261217" + "143000" + "2612170001" + "00";
        device.getCardReader().present(Card.magnetic("B5413330089010434^CLIENTE/TESTE^2512201000000000",
                "5413330089010434=25122010000000000000", ""));
        // Concatenation evaluates getCard before next(), so the returned code prints beside the
        // output that reaches the queue later.
        System.out.println("GCR (swipe): returned " + pinpad.getCard(getCard, results::add) + ", " + next());

        // EMV tags given as hex; the text values (50, 5F20) are hex-encoded from their bytes.
        Map<String, String> tags = new HashMap<>();
        tags.put("4F", "A0000000041010");
        tags.put("50", BytesUtil.bytes2HexString("MASTERCARD".getBytes()));
        tags.put("57", "5413330089010434D25122010000000000000F");
        tags.put("5A", "5413330089010434");
        tags.put("5F20", BytesUtil.bytes2HexString("CLIENTE/TESTE".getBytes()));
        tags.put("5F24", "251231");
        tags.put("5F30", "0201");
        tags.put("5F34", "01");
        tags.put("8E", "000000000000000042031F03");
        tags.put("9F26", "8E3F2A1B0C9D7E6F");
        tags.put("9F36", "0042");
        device.getCardReader().present(Card.chip(tags, "4321"));
        System.out.println("GCR (chip): returned " + pinpad.getCard(getCard, results::add) + ", " + next());
        // The key presses are queued before goOnChip, so the PIN entry it starts finds "1234" and
        // ENTER waiting.
        device.press('1', '2', '3', '4', UPinpad.KEY_ENTER);
        // The last fields are a three-digit length and a tag list: "010" covers the ten characters
        // of "9F269F3682". genericCmd's "006" covers "  9F36", and finishChip's "004" covers
        // "9F26".
        String goOnChip = "000000001000" + "000000000000" + "0" + "1" + "3" + "00" + "0".repeat(32) + "0" + "00000000"
                + "010" + "9F269F3682" + "000";
        System.out.println("GOC (online PIN 1234 typed): returned " + pinpad.goOnChip(goOnChip, results::add) + ", " + next());
        System.out.println("GEN 03: returned " + pinpad.genericCmd("03" + "006" + "  " + "9F36", results::add) + ", " + next());
        System.out.println("FNC: " + pinpad.finishChip("0" + "0" + "000" + "0049F26" + "000"));
        // Removes the card 300 ms later, from another thread, so removeCard has a card to wait on
        // while the main thread blocks in it.
        new Thread(() -> {
            sleep(300);
            device.getCardReader().remove();
        }).start();
        System.out.println("RMC: returned " + pinpad.removeCard(String.format("%-32s", "RETIRE O CARTAO"), results::add) + ", " + next());
        System.out.println("DSP: " + pinpad.display("OBRIGADO PELA PREFERENCIA"));
        System.out.println("close: " + pinpad.close());
    }

    /**
     * Returns null if no output arrives within 10 seconds.
     */
    private PinpadOutput next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the job on a thread of its own while the main looper delivers the service connection. */
    private static void offMainThread(Runnable job) throws InterruptedException {
        Thread thread = new Thread(job);
        thread.start();
        // Idles the main looper, then waits at most 10 ms for the job, until the job's thread has
        // ended.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
    }
}
