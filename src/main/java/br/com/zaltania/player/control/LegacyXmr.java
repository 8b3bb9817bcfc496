/*
 * Decrypts a legacy message: decode unwraps an RSA-encrypted session key, then passes it with the
 * message to transform, an RC4-style stream cipher, and reads the result as UTF-8 text. Both the
 * wrapped key and the message arrive as Base64 bytes.
 */
package br.com.zaltania.player.control;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;

final class LegacyXmr {
    private LegacyXmr() {}

    static String decode(byte[] wrappedKey, byte[] encrypted, PrivateKey privateKey)
            throws IOException {
        // The length is checked before any Base64 decoding or RSA work.
        if (wrappedKey.length > 512) throw new IOException("Chave XMR legada inválida");
        byte[] key = null;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            key = rsa.doFinal(Base64.decode(wrappedKey, Base64.DEFAULT));
            // An empty key would make key[i % key.length] in transform divide by zero. Key bytes
            // past the 256th are never read, because the scheduling loop runs exactly 256 times.
            if (key.length == 0 || key.length > 256) {
                throw new IOException("Chave de sessão XMR inválida");
            }
            return new String(transform(key, Base64.decode(encrypted, Base64.DEFAULT)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            throw new IOException("Mensagem XMR legada inválida", error);
        } finally {
            // Runs on success and on failure, so the session key is zeroed whenever RSA produced
            // one.
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Key scheduling shuffles the values 0..255 using the key bytes. Each output byte is then the
     * input byte XOR a keystream byte, so the same call both encrypts and decrypts. Empty input
     * gives an empty array.
     */
    static byte[] transform(byte[] key, byte[] input) {
        int[] state = new int[256];
        for (int i = 0; i < state.length; i++) state[i] = i;
        for (int i = 0, x = 0; i < state.length; i++) {
            x = (x + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            swap(state, i, x);
        }
        byte[] output = new byte[input.length];
        int i = 0, j = 0;
        for (int n = 0; n < input.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + state[i]) & 0xFF;
            swap(state, i, j);
            int stream = state[(state[i] + state[j]) & 0xFF];
            output[n] = (byte) (input[n] ^ stream);
        }
        Arrays.fill(state, 0);
        return output;
    }

    private static void swap(int[] state, int a, int b) {
        int value = state[a];
        state[a] = state[b];
        state[b] = value;
    }
}
