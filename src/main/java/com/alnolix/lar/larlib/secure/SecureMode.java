package com.alnolix.lar.larlib.secure;

/**
 * Protects sensitive data with a secure key, keeping its length: bytes are XORed with a keystream
 * of the key enciphering a counter, and the digits of a text are shifted by that keystream
 * (forward to protect, back to recover), other characters left as they are.
 */
public abstract class SecureMode {

    /** No protection: data is left as it is. */
    public static final SecureMode NOTHING = new SecureMode() {
        @Override
        protected byte[] encipher(byte[] block) {
            return block;
        }

        @Override
        public byte[] protect(byte[] data) {
            return data;
        }

        @Override
        public String protect(String text, boolean forward) {
            return text;
        }
    };

    /** The 8-byte block enciphered under the secure key. */
    protected abstract byte[] encipher(byte[] block);

    private byte[] keystream(int length) {
        byte[] stream = new byte[length + 8];
        for (int block = 0; block * 8 < length; block++) {
            byte[] counter = new byte[8];
            counter[7] = (byte) block;
            counter[6] = (byte) (block >> 8);
            System.arraycopy(encipher(counter), 0, stream, block * 8, 8);
        }
        return stream;
    }

    public byte[] protect(byte[] data) {
        byte[] stream = keystream(data.length);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ stream[i]);
        return out;
    }

    /** forward protects the text's digits, otherwise recovers them. */
    public String protect(String text, boolean forward) {
        byte[] stream = keystream(text.length());
        char[] out = text.toCharArray();
        for (int i = 0; i < out.length; i++) {
            if (out[i] >= '0' && out[i] <= '9') {
                int shift = (stream[i] & 0xFF) % 10;
                out[i] = (char) ('0' + (out[i] - '0' + (forward ? shift : 10 - shift)) % 10);
            }
        }
        return new String(out);
    }
}
