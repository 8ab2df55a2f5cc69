package com.alnolix.lar.larlib;

import java.util.ArrayList;
import java.util.List;

/** BER-TLV helpers. */
public final class TLVDataList {

    private TLVDataList() {
    }

    /** The tags of a BER tag list, as hex: "9F2682" gives 9F26 and 82. */
    public static List<String> tagList(byte[] bytes) {
        List<String> tags = new ArrayList<>();
        int pos = 0;
        while (pos < bytes.length) {
            int start = pos;
            if ((bytes[pos++] & 0x1F) == 0x1F) {
                while (pos < bytes.length && (bytes[pos++] & 0x80) != 0) {
                    // subsequent tag bytes
                }
            }
            byte[] tag = new byte[pos - start];
            System.arraycopy(bytes, start, tag, 0, tag.length);
            tags.add(BytesUtil.bytes2HexString(tag));
        }
        return tags;
    }
}
