package com.alnolix.lar.bc;

import com.alnolix.lar.bc.apos.PinpadProviderAPOS;

import java.util.Map;

/**
 * A BC pinpad: each command takes BC text input and answers with a result code, or with a
 * {@link PinpadOutput}, or later through a {@link PinpadOutputHandler}.
 */
public abstract class Pinpad {

    private Map<String, Object> properties;
    private PinpadCallbacks callbacks;

    /**
     * The pinpad of this device: the provider made and initialised with the app's properties
     * ("context" among them) and callbacks, or null when it does not accept the device.
     */
    public static Pinpad create(Map<String, Object> properties, PinpadCallbacks callbacks) {
        Pinpad provider = new PinpadProviderAPOS();
        Pinpad pinpad = provider.init(properties, callbacks);
        return provider.check() ? pinpad : null;
    }

    /** Keeps the properties and callbacks; gives the pinpad the app is to use. */
    protected Pinpad init(Map<String, Object> properties, PinpadCallbacks callbacks) {
        this.properties = properties;
        this.callbacks = callbacks;
        return this;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public PinpadCallbacks getCallbacks() {
        return callbacks;
    }

    /** A Boolean property, or the default when it is absent. */
    public boolean getPropertiesBoolean(String key, boolean defaultValue) {
        Object value = properties == null ? null : properties.get(key);
        return value == null ? defaultValue : (Boolean) value;
    }

    /** Whether this provider runs on this device. */
    public abstract boolean check();

    public abstract int open();

    public abstract int close();

    public abstract int close(String message);

    public abstract void abort();

    public abstract int display(String message);

    public abstract int displayEx(String message);

    public abstract int checkEvent(String input, PinpadOutputHandler output);

    public abstract PinpadOutput encryptBuffer(String input);

    public abstract PinpadOutput getInfo(String input);

    public abstract int getPIN(String input, PinpadOutputHandler handler);

    public abstract int removeCard(String input, PinpadOutputHandler handler);

    public abstract int getCard(String input, PinpadOutputHandler handler);

    public abstract int resumeGetCard();

    public abstract int goOnChip(String input, PinpadOutputHandler output);

    public abstract int goOnChip(String input, String tagsIn, String tagsOpt, PinpadOutputHandler output);

    public abstract PinpadOutput finishChip(String input);

    public abstract PinpadOutput finishChip(String tags, String tagsOpt);

    public abstract PinpadOutput getDUKPT(String input);

    public abstract PinpadOutput getTimeStamp(String input);

    public abstract int tableLoadInit(String input);

    public abstract int tableLoadRec(String input);

    public abstract int tableLoadEnd();

    public abstract PinpadOutput defineWKPAN(String input);

    public abstract int getKey(PinpadOutputHandler handler);

    public abstract int genericCmd(String input, PinpadOutputHandler handler);

    public abstract int chipDirect(String input, PinpadOutputHandler handler);

    public abstract int ownerLock1(String input);

    public abstract int ownerLock2(PinpadOutputHandler handler);

    public abstract int ownerLock3(String input);

    public abstract int changeParameter(String input);
}
