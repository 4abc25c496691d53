/*
 * Encrypts and decrypts messages with AES in ECB mode without padding, handling each 16-byte block
 * on its own. It also computes a CRC-8 checksum over a byte array through the shared Crc instance.
 */
package com.syrevel.ikascope.lowlevel.crypt;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

    public static byte[] ika_encrypt(byte[]octets,byte[]key) throws Exception{
        // zero-padded up to whole 16-byte blocks
        int new_message_length = 16;
        // Inputs of 16 bytes or fewer still take one full block. A 20-byte input becomes
        // 20+(16-4)%16=32, and a 32-byte input stays 32 because the outer %16 turns the 16 into 0.
        if(octets.length > 16) {
            new_message_length = octets.length + (16 - (octets.length % 16)) % 16;
        }
        byte[] message = new byte[new_message_length];
        ByteBuffer byteBuffer = ByteBuffer.allocate(new_message_length);
        Arrays.fill(message, (byte) 0);
        System.arraycopy(octets,0,message,0,octets.length);

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec);

        // Each block goes through its own doFinal call, so equal plaintext blocks give equal
        // ciphertext blocks; the buffer is allocated to exactly the padded length and is filled
        // completely.
        for (int inc = 0; inc < new_message_length ;inc=inc+16) {
            byte[] tmpoctets = Arrays.copyOfRange(message,inc,inc+16);
            byteBuffer.put(cipher.doFinal(tmpoctets));
        }
        return byteBuffer.array();
    }

    public static byte[] ika_decrypt(byte[]octets,byte[]key) throws Exception{
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,secretKeySpec);
        // The zero padding is not stripped, and the input length must be a multiple of 16, or
        // NoPadding makes doFinal throw.
        return cipher.doFinal(octets);
    }

    public static byte ika_crc(byte[]octets){
        byte crc= 0;
        // The CRC starts at 0 and folds in each byte in order, so an empty array returns 0.
        for(int i=0; i<octets.length; i++){
            crc= Crc.instance().crc8(crc,octets[i] );
        }
        return crc;
    }
}
