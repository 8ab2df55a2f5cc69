/*
 * Drives SatChannel.sendCommand under Robolectric against simulated FTDI devices. A SatDevice is
 * expected to return each command's text unchanged, and other() attaches a device of another type
 * whose callback receives the bytes sent to it. Tests cover a long round trip, a resent block,
 * finding the SAT past another device, one-character commands, failed pings and opens, replies
 * that do not inflate, and a fixed checksum and frame. Every device a test attaches is detached by
 * detach() after that test.
 */
package sat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ftdi.FtdiDriver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SatChannelTest {

    /**
     * Holds one detach action for each device the test attached; sat() and other() add to it.
     */
    private final List<Runnable> attached = new ArrayList<>();
    private final SatChannel channel = new SatChannel(RuntimeEnvironment.getApplication());

    @After
    public void detach() {
        attached.forEach(Runnable::run);
    }

    private SatDevice sat() {
        SatDevice sat = SatDevice.attach(3);
        attached.add(sat::detach);
        return sat;
    }

    private void other(int type, java.util.function.Consumer<byte[]> farEnd) {
        FtdiDriver.Device device = FtdiDriver.attach(type, farEnd);
        attached.add(() -> FtdiDriver.detach(device));
    }

    /**
     * Seed 1 gives the same text on every run. Hex digits of random ints keep the text ASCII until
     * it reaches at least 12000 characters.
     */
    private static String longCommand() {
        StringBuilder text = new StringBuilder("1|EnviarDadosVenda|");
        Random random = new Random(1);
        while (text.length() < 12000) text.append(Integer.toHexString(random.nextInt()));
        return text.toString();
    }

    @Test
    public void commandRoundTripsThroughTheSat() {
        sat();
        String command = longCommand();
        assertEquals(command, channel.sendCommand(5, command));
        assertEquals(3, channel.satVersion);
    }

    @Test
    public void blockRejectedOnceIsSentAgain() {
        SatDevice sat = sat();
        // A first, clean command runs before noise is set, so only the long command meets the
        // spoiled block.
        channel.sendCommand(5, "1|ConsultarSAT");
        sat.noisyBlocks = 1;
        String command = longCommand();
        assertEquals(command, channel.sendCommand(5, command));
        // The counter falling to 0 shows the spoiled block was actually sent before the command
        // came back whole.
        assertEquals(0, sat.noisyBlocks);
    }

    @Test
    public void satIsFoundPastADeviceOfAnotherType() {
        other(0x08, data -> { });
        sat();
        assertEquals("2|ConsultarSAT", channel.sendCommand(5, "2|ConsultarSAT"));
        // The device of type 0x08 was attached first, so the SAT is found at index 1.
        assertEquals(1, channel.deviceIndex);
    }

    @Test
    public void oneCharacterCommandGoesRawAndComesBackWhole() {
        sat();
        assertEquals("é", channel.sendCommand(5, "é"));
    }

    @Test
    public void spoiledPingGivesNullAndTheNextCommandComesBackWhole() {
        sat().noisyBlocks = 1;
        // The spoiled block makes the first call give null. The second, identical call must then
        // come back whole, so the failure leaves the channel usable.
        assertNull(channel.sendCommand(2, "900008|ConsultarSAT"));
        assertEquals("900008|ConsultarSAT", channel.sendCommand(2, "900008|ConsultarSAT"));
    }

    @Test
    public void portThatDidNotOpenIsDroppedSoTheNextCommandOpensItAgain() {
        sat();
        // One open fails, so the first call gives null; the next call must open the port again and
        // succeed.
        FtdiDriver.failingOpens = 1;
        assertNull(channel.sendCommand(2, "4|ConsultarSAT"));
        assertEquals("4|ConsultarSAT", channel.sendCommand(2, "4|ConsultarSAT"));
    }

    @Test
    public void replyThatDoesNotInflateGivesNull() {
        SatDevice sat = sat();
        channel.sendCommand(5, "5|ConsultarSAT");
        // A clean command first, then one reply spoiled, so the second command's reply fails to
        // inflate.
        sat.noisyReplies = 1;
        assertNull(channel.sendCommand(5, "6|ConsultarStatusOperacional"));
    }

    @Test
    public void noSatGivesNull() {
        other(0x08, data -> { });
        // Only a device of another type is attached, so no SAT is found and the call gives null.
        assertNull(channel.sendCommand(1, "3|ConsultarSAT"));
    }

    @Test
    public void checksumAndFrameHeaderOfAKnownInput() {
        // A fixed input with its expected result, so any change to computeChecksum must keep this
        // output.
        assertArrayEquals(new byte[] {4, 2, 3, 4}, SatChannel.computeChecksum(5, new byte[] {1, 2, 3, 4, 5}));

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        other(SatDevice.TYPE, data -> wire.write(data, 0, data.length));
        channel.openDevice();
        channel.sendFrame("A");
        // The exact bytes written for a one-character frame pin the frame's header and trailer
        // layout.
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 'A', 'A', 0, 0, 0, 3}, wire.toByteArray());
    }
}
