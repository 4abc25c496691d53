package com.syrevel.ikascope.lowlevel.crypt;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;

/** The cipher of the messages to the probe: zero-padded AES blocks. */
public class CryptTest {

    @Test
    public void decryptGivesBackWhatEncryptPadded() throws Exception {
        // 16 bytes, the length of an AES-128 key.
        byte[] key = "0123456789abcdef".getBytes();
        byte[] message = "HomeNet".getBytes();
        byte[] decrypted = Crypt.ika_decrypt(Crypt.ika_encrypt(message, key), key);
        // The 7 bytes come back zero-padded to one 16-byte block, and decrypt keeps the padding.
        assertArrayEquals(Arrays.copyOf(message, 16), decrypted);
    }
}
