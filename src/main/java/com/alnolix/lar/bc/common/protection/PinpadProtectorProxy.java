/*
 * Hooks PinpadDelegate's call so that each command runs inside a synchronized block and its
 * RuntimeException becomes the caller's fallback value. The exception is logged at error level
 * with its stack trace.
 */
package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.common.PinpadDelegate;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs one command at a time; a command that throws gives result 40 instead. */
public final class PinpadProtectorProxy extends PinpadDelegate {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadProtector");

    private PinpadProtectorProxy(Pinpad target) {
        super(target);
    }

    public static Pinpad wrap(Pinpad pinpad) {
        return new PinpadProtectorProxy(pinpad);
    }

    @Override
    protected synchronized <T> T call(String name, Supplier<T> command, T failed, Object... args) {
        try {
            return command.get();
        } catch (RuntimeException e) {
            LOG.error(name + " failed: ", e);
            // The fallback comes from the caller's failed argument; this class picks no value
            // itself.
            return failed;
        }
    }
}
