package com.belrelia.dtefmobile.smartpos;

import android.os.Build;

/** Facts about the smart POS the app runs on. */
public final class SmartUtil {

    /** Smart POS models that have their own pinpad. */
    private static final String[] MODELS_WITH_OWN_PINPAD = {"GPOS700"};

    private SmartUtil() {
    }

    /** True when the pinpad is a separate device on USB: Build.MODEL has no pinpad of its own. */
    public static boolean isModelWithUsbPinpad() {
        for (String model : MODELS_WITH_OWN_PINPAD) {
            if (model.equalsIgnoreCase(Build.MODEL)) {
                return false;
            }
        }
        return true;
    }
}
