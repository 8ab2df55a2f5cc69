/*
 * Decorates PinpadCallbacks so that a RuntimeException thrown by the wrapped callback is logged at
 * error level and does not reach the caller. Each void callback then just returns. onShowPinEntry
 * instead returns 0.
 */
package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.PinpadCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An exception thrown by the app's callback is logged and goes no further. */
public final class PinpadCallbacksProtectorProxy {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadCallbacksProtector");

    private PinpadCallbacksProtectorProxy() {
    }

    public static PinpadCallbacks wrap(PinpadCallbacks callbacks) {
        return new PinpadCallbacks() {
            @Override
            public void onShowMessage(int id, String message) {
                try {
                    callbacks.onShowMessage(id, message);
                } catch (RuntimeException e) {
                    LOG.error("onShowMessage: ", e);
                }
            }

            @Override
            public int onShowPinEntry(String message, long amount, int digits) {
                try {
                    return callbacks.onShowPinEntry(message, amount, digits);
                } catch (RuntimeException e) {
                    LOG.error("onShowPinEntry: ", e);
                    // 0 stands in as the PIN entry result whenever the wrapped callback throws.
                    return 0;
                }
            }

            @Override
            public void onAbort() {
                try {
                    callbacks.onAbort();
                } catch (RuntimeException e) {
                    // Logged with the throwable, so the stack trace is kept in the log.
                    LOG.error("onAbort: ", e);
                }
            }
        };
    }
}
