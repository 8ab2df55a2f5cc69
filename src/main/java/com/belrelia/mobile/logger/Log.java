package com.belrelia.mobile.logger;

/** Hands out loggers, one tag per class. */
public final class Log {

    private Log() {
    }

    public static Logger getLogger(Class<?> owner) {
        return new Logger(owner.getSimpleName());
    }
}
