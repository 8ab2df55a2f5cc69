/*
 * Decorates PinpadCallbacks so that every call is logged at info level, with its arguments, and
 * then forwarded unchanged to the wrapped instance. onShowPinEntry also logs the value it returns,
 * after the wrapped call finishes.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.PinpadCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each callback to the app with its arguments and result, then hands it on. */
public final class PinpadCallbacksLoggerProxy {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadCallbacks");

    /**
     * Only the static wrap is used, so no instances are made.
     */
    private PinpadCallbacksLoggerProxy() {
    }

    public static PinpadCallbacks wrap(PinpadCallbacks callbacks) {
        return new PinpadCallbacks() {
            @Override
            public void onShowMessage(int id, String message) {
                // The call is logged before it is forwarded, so a callback that throws still
                // leaves a log line.
                LOG.info("onShowMessage({}, {})", id, message);
                callbacks.onShowMessage(id, message);
            }

            @Override
            public int onShowPinEntry(String message, long amount, int digits) {
                LOG.info("onShowPinEntry({}, {}, {})", message, amount, digits);
                int result = callbacks.onShowPinEntry(message, amount, digits);
                // No result line is written when the wrapped call throws, because the exception
                // passes straight through.
                LOG.info("onShowPinEntry -> {}", result);
                return result;
            }

            @Override
            public void onAbort() {
                LOG.info("onAbort()");
                callbacks.onAbort();
            }
        };
    }
}
