/*
 * Finds a SAT device over the FTDI driver while a second FTDI device is attached first, so
 * SatChannel has to look past it. Two commands go through sendCommand: a short query and a sale
 * payload of at least 12000 characters, which the simulated SAT echoes. After the SAT is detached,
 * one more command shows the channel's answer when there is no SAT.
 */
package sat;

import ftdi.FtdiDriver;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Finds the SAT past another FTDI device, sends it two commands, then runs with no SAT. */
@RunWith(RobolectricTestRunner.class)
public class SatExample {

    @Test
    public void run() {
        // An FTDI device that discards all input, attached before the SAT.
        FtdiDriver.Device other = FtdiDriver.attach(0x08, data -> { });
        SatDevice sat = SatDevice.attach(2);
        SatChannel channel = new SatChannel(RuntimeEnvironment.getApplication());

        String reply = channel.sendCommand(5, "123456|ConsultarSAT");
        System.out.println("ConsultarSAT -> " + reply + " (SAT version " + channel.satVersion
                + ", found at index " + channel.deviceIndex + ")");

        StringBuilder sale = new StringBuilder("123457|EnviarDadosVenda|");
        // A fixed seed gives the same payload each run; hex chunks are appended until the text
        // reaches 12000 characters or more.
        Random random = new Random(7);
        while (sale.length() < 12000) sale.append(Integer.toHexString(random.nextInt()));
        reply = channel.sendCommand(5, sale.toString());
        System.out.println("EnviarDadosVenda, " + sale.length() + " chars -> reply of "
                + reply.length() + " chars, same text: " + reply.equals(sale.toString()));

        // Removes the SAT; the next command has no device to reach, and the other FTDI device is
        // removed at the end.
        sat.detach();
        System.out.println("no SAT -> " + channel.sendCommand(5, "123458|ConsultarSAT"));
        FtdiDriver.detach(other);
    }
}
