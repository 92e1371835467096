/*
 * encrypt and decrypt both get their Cipher from cipher, so the same key string yields the same
 * key bytes on both sides. encrypt encodes the text as UTF-8, encrypts it and Base64-encodes the
 * result; decrypt reverses those steps. Every checked exception from encoding or from the cipher
 * goes to the caller.
 */
package com.quavalio.powerapp.http.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC 암호화. 키 문자열의 앞 16 바이트(모자라면 0 으로 채움)를 키와 IV 로 쓰고, 결과는 줄바꿈이 있는 Base64.
 */
public class CryptoUtil {

    public static String encrypt(String plainText, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public static String decrypt(String cipherText, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // With PKCS5 padding, a wrong key or damaged text usually fails here with
        // BadPaddingException and does not return garbled text.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(decrypted, "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Counts UTF-8 bytes, not characters: "abc" gives 3 bytes followed by 13 zeros, a 20-byte
        // key is cut to its first 16 bytes, and each Hangul character takes 3 bytes.
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return cipher;
    }
}
