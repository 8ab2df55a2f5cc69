package sat;

/** Sends a command to the SAT and returns its reply, or null when no SAT answers. */
public interface SatTransport {

    String sendCommand(int timeout, String command);
}
