package com.alnolix.lar.bc.common;

/** Something that runs and can be stopped. */
public interface Abortable {

    /** Stops what runs; true when something was stopped. */
    boolean abort();
}
