package com.alnolix.lar.bc.apos.emv;

import com.alnolix.lar.apos.DeviceHelper;

import java.util.List;
import java.util.Locale;

/** Reads the EMV data of the chip card in the reader. */
public class UEMVWrapper {

    /** TLV hex of those tags of the current card that it holds, in the order asked. */
    public String processTags(List<?> tags) {
        StringBuilder tlv = new StringBuilder();
        for (Object tag : tags) {
            String value = DeviceHelper.me().getEMV().getTLV(tag.toString());
            if (value == null) continue;
            int length = value.length() / 2;
            String ber = length < 0x80 ? String.format(Locale.US, "%02X", length)
                    : length < 0x100 ? String.format(Locale.US, "81%02X", length)
                    : String.format(Locale.US, "82%04X", length);
            tlv.append(tag.toString().toUpperCase(Locale.US)).append(ber).append(value);
        }
        return tlv.toString();
    }
}
