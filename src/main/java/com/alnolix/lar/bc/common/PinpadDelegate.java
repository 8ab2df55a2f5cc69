/*
 * Wraps another Pinpad so that each command runs through call, which receives a name, the command
 * as a supplier, a value to use on failure, and the command's string inputs. Subclasses decide
 * what call does around the command. Properties and callbacks are read straight from the target.
 * Commands that return a code give 40 on failure. Those that return a PinpadOutput give an output
 * holding the BC command code and 40.
 */
package com.alnolix.lar.bc.common;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

import java.util.Map;
import java.util.function.Supplier;

/** A pinpad that runs each command of another one through {@link #call}. */
public abstract class PinpadDelegate extends Pinpad {

    /** What a command that returns a code gives when it fails. */
    protected static final int INTERNAL_ERROR = 40;

    /**
     * The pinpad that every command reaches; it is fixed at construction.
     */
    protected final Pinpad target;

    protected PinpadDelegate(Pinpad target) {
        this.target = target;
    }

    /** Runs a command of the target; failed is what the command gives when it fails. */
    protected abstract <T> T call(String name, Supplier<T> command, T failed, Object... args);

    /**
     * Built eagerly for each command, before it runs and even when it succeeds, with empty data.
     */
    private static PinpadOutput failed(String command) {
        return new PinpadOutput(command, INTERNAL_ERROR);
    }

    @Override
    public Map<String, Object> getProperties() {
        // These three reads bypass call, so no failure value replaces them.
        return target.getProperties();
    }

    @Override
    public PinpadCallbacks getCallbacks() {
        return target.getCallbacks();
    }

    @Override
    public boolean getPropertiesBoolean(String key, boolean defaultValue) {
        return target.getPropertiesBoolean(key, defaultValue);
    }

    @Override
    public boolean check() {
        // On failure check gives false rather than a code.
        return call("check", target::check, false);
    }

    @Override
    public int open() {
        return call("open", target::open, INTERNAL_ERROR);
    }

    @Override
    public int close() {
        return call("close", target::close, INTERNAL_ERROR);
    }

    @Override
    public int close(String message) {
        // Both close overloads use the name close; only this one passes its message among args.
        return call("close", () -> target.close(message), INTERNAL_ERROR, message);
    }

    @Override
    public void abort() {
        // A Supplier must return a value, so this one returns null, null is also the failure
        // value, and abort's outcome is discarded.
        call("abort", () -> {
            target.abort();
            return null;
        }, null);
    }

    @Override
    public int display(String message) {
        return call("display", () -> target.display(message), INTERNAL_ERROR, message);
    }

    @Override
    public int displayEx(String message) {
        return call("displayEx", () -> target.displayEx(message), INTERNAL_ERROR, message);
    }

    @Override
    public int checkEvent(String input, PinpadOutputHandler output) {
        return call("checkEvent", () -> target.checkEvent(input, output), INTERNAL_ERROR, input);
    }

    @Override
    public PinpadOutput encryptBuffer(String input) {
        // Output commands fail with their BC command code: ENB here, GIN, FNC, GDU, GTS and DWK
        // below.
        return call("encryptBuffer", () -> target.encryptBuffer(input), failed("ENB"), input);
    }

    @Override
    public PinpadOutput getInfo(String input) {
        return call("getInfo", () -> target.getInfo(input), failed("GIN"), input);
    }

    @Override
    public int getPIN(String input, PinpadOutputHandler handler) {
        return call("getPIN", () -> target.getPIN(input, handler), INTERNAL_ERROR, input);
    }

    @Override
    public int removeCard(String input, PinpadOutputHandler handler) {
        return call("removeCard", () -> target.removeCard(input, handler), INTERNAL_ERROR, input);
    }

    @Override
    public int getCard(String input, PinpadOutputHandler handler) {
        // For handler commands, only the start and its code go through call; the handler is handed
        // to the target unchanged and is not among args.
        return call("getCard", () -> target.getCard(input, handler), INTERNAL_ERROR, input);
    }

    @Override
    public int resumeGetCard() {
        return call("resumeGetCard", target::resumeGetCard, INTERNAL_ERROR);
    }

    @Override
    public int goOnChip(String input, PinpadOutputHandler output) {
        return call("goOnChip", () -> target.goOnChip(input, output), INTERNAL_ERROR, input);
    }

    @Override
    public int goOnChip(String input, String tagsIn, String tagsOpt, PinpadOutputHandler output) {
        // Both goOnChip overloads share one name; this one passes all three strings as args.
        return call("goOnChip", () -> target.goOnChip(input, tagsIn, tagsOpt, output), INTERNAL_ERROR,
                input, tagsIn, tagsOpt);
    }

    @Override
    public PinpadOutput finishChip(String input) {
        return call("finishChip", () -> target.finishChip(input), failed("FNC"), input);
    }

    @Override
    public PinpadOutput finishChip(String tags, String tagsOpt) {
        // Same name as the one-input overload; both tag strings go in args.
        return call("finishChip", () -> target.finishChip(tags, tagsOpt), failed("FNC"), tags, tagsOpt);
    }

    @Override
    public PinpadOutput getDUKPT(String input) {
        return call("getDUKPT", () -> target.getDUKPT(input), failed("GDU"), input);
    }

    @Override
    public PinpadOutput getTimeStamp(String input) {
        return call("getTimeStamp", () -> target.getTimeStamp(input), failed("GTS"), input);
    }

    @Override
    public int tableLoadInit(String input) {
        // Each table-load step is a separate call under its own name, so a failure gives 40 for
        // that step alone.
        return call("tableLoadInit", () -> target.tableLoadInit(input), INTERNAL_ERROR, input);
    }

    @Override
    public int tableLoadRec(String input) {
        return call("tableLoadRec", () -> target.tableLoadRec(input), INTERNAL_ERROR, input);
    }

    @Override
    public int tableLoadEnd() {
        return call("tableLoadEnd", target::tableLoadEnd, INTERNAL_ERROR);
    }

    @Override
    public PinpadOutput defineWKPAN(String input) {
        return call("defineWKPAN", () -> target.defineWKPAN(input), failed("DWK"), input);
    }

    @Override
    public int getKey(PinpadOutputHandler handler) {
        // getKey, ownerLock2 and resumeGetCard pass no args, since their only input, if any, is a
        // handler.
        return call("getKey", () -> target.getKey(handler), INTERNAL_ERROR);
    }

    @Override
    public int genericCmd(String input, PinpadOutputHandler handler) {
        return call("genericCmd", () -> target.genericCmd(input, handler), INTERNAL_ERROR, input);
    }

    @Override
    public int chipDirect(String input, PinpadOutputHandler handler) {
        return call("chipDirect", () -> target.chipDirect(input, handler), INTERNAL_ERROR, input);
    }

    @Override
    public int ownerLock1(String input) {
        return call("ownerLock1", () -> target.ownerLock1(input), INTERNAL_ERROR, input);
    }

    @Override
    public int ownerLock2(PinpadOutputHandler handler) {
        return call("ownerLock2", () -> target.ownerLock2(handler), INTERNAL_ERROR);
    }

    @Override
    public int ownerLock3(String input) {
        return call("ownerLock3", () -> target.ownerLock3(input), INTERNAL_ERROR, input);
    }

    @Override
    public int changeParameter(String input) {
        return call("changeParameter", () -> target.changeParameter(input), INTERNAL_ERROR, input);
    }
}
