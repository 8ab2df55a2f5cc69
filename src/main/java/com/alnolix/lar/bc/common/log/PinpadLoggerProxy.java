/*
 * Decorates a Pinpad through PinpadDelegate's call hook. Each command's name and arguments are
 * logged before it runs, and its result after. The command itself is run unchanged.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.common.PinpadDelegate;

import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each command with its arguments and result, then hands it on. */
public final class PinpadLoggerProxy extends PinpadDelegate {

    private static final Logger LOG = LoggerFactory.getLogger("Pinpad");

    private PinpadLoggerProxy(Pinpad target) {
        super(target);
    }

    public static Pinpad wrap(Pinpad pinpad) {
        return new PinpadLoggerProxy(pinpad);
    }

    @Override
    protected <T> T call(String name, Supplier<T> command, T failed, Object... args) {
        // Arrays.toString prints the varargs as a bracketed list, for example "[01, 5]".
        LOG.info("{}({})", name, Arrays.toString(args));
        T result = command.get();
        LOG.info("{} -> {}", name, result);
        return result;
    }
}
