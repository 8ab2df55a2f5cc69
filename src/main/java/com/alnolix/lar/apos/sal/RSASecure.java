/*
 * Enciphers blocks for SecureMode with two-key triple DES in ECB mode, with no padding. The
 * 16-byte key K1‖K2 is widened to the 24-byte K1‖K2‖K1 that DESede needs.
 */
package com.alnolix.lar.apos.sal;

import com.alnolix.lar.larlib.secure.SecureMode;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Secure mode under the random 3DES key sent to the host in defineWKPAN's RSA block. */
public final class RSASecure extends SecureMode {

    private final SecretKeySpec key;

    private RSASecure(byte[] key) {
        // Keeps the first 16 bytes (zero-filled if the key is shorter), then copies the first 8
        // into bytes 16 to 23: K1‖K2 becomes K1‖K2‖K1.
        byte[] k24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k24, 16, 8);
        this.key = new SecretKeySpec(k24, "DESede");
    }

    public static SecureMode build(byte[] key) {
        return new RSASecure(key);
    }

    @Override
    protected byte[] encipher(byte[] block) {
        try {
            // With NoPadding, the block must be a multiple of 8 bytes; any other length makes
            // doFinal throw, and that surfaces here as IllegalStateException.
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
