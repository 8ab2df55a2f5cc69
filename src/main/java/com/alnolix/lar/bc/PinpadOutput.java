package com.alnolix.lar.bc;

/** The result of a BC command: its name, its output data and its result code. */
public class PinpadOutput {

    private final String command;
    private final String data;
    private final int resultCode;

    public PinpadOutput(String command, int resultCode) {
        this(command, "", resultCode);
    }

    public PinpadOutput(String command, String data, int resultCode) {
        this.command = command;
        this.data = data;
        this.resultCode = resultCode;
    }

    public String getCommand() {
        return command;
    }

    public String getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return command + " " + resultCode + " [" + data + "]";
    }
}
