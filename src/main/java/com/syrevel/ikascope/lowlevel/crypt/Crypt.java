package com.syrevel.ikascope.lowlevel.crypt;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

    public static byte[] ika_encrypt(byte[]octets,byte[]P) throws Exception{
        // zero-padded up to whole 16-byte blocks
        int new_massage_length = 16;
        if(octets.length > 16) {
            new_massage_length = octets.length + (16 - (octets.length % 16)) % 16;
        }
        byte[] massage = new byte[new_massage_length];
        ByteBuffer byteBuffer = ByteBuffer.allocate(new_massage_length);
        Arrays.fill(massage, (byte) 0);
        System.arraycopy(octets,0,massage,0,octets.length);

        SecretKeySpec secretKeySpec = new SecretKeySpec(P, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec);

        for (int inc = 0; inc < new_massage_length ;inc=inc+16) {
            byte[] tmpoctets = Arrays.copyOfRange(massage,inc,inc+16);
            byte[] tmp32 = cipher.doFinal(tmpoctets);
            byteBuffer.put(tmp32);
        }
        return byteBuffer.array();
    }

    public static byte[] ika_decrypt(byte[]octets,byte[]P) throws Exception{
        SecretKeySpec secretKeySpec = new SecretKeySpec(P, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,secretKeySpec);
        return cipher.doFinal(octets);
    }

    public static byte ika_crc(byte[]octets){
        byte crc= 0;
        for(int i=0; i<octets.length; i++){
            crc= Crc.instance().crc8(crc,octets[i] );
        }
        return crc;
    }
}
