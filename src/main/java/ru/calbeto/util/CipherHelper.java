package ru.calbeto.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the protocol's request and response bodies and of the encrypted assets.
 * AES/CBC/PKCS5Padding; the AES key is MD5(keyA) and the IV is MD5(keyB) (16 bytes each); the
 * text is UTF-8; the cipher text travels as Base64 (NO_WRAP). Decryption accepts Base64 with or
 * without line breaks. Deterministic: the same text and keys give the same output.
 */
public final class CipherHelper {

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final CipherHelper instance = new CipherHelper();

    private CipherHelper() {
    }

    public static CipherHelper getInstance() {
        return instance;
    }

    public String encrypt(String text, byte[] keyA, byte[] keyB) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] data = createCipher(Cipher.ENCRYPT_MODE, keyA, keyB).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public String decrypt(String text, byte[] keyA, byte[] keyB) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // DEFAULT decoding skips line breaks and other characters outside the alphabet
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        return new String(createCipher(Cipher.DECRYPT_MODE, keyA, keyB).doFinal(data), StandardCharsets.UTF_8);
    }

    /**
     * Used on the address-search response: the same as decrypt.
     */
    public String transform(String text, byte[] keyA, byte[] keyB) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        return decrypt(text, keyA, keyB);
    }

    private static Cipher createCipher(int mode, byte[] keyA, byte[] keyB) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, new SecretKeySpec(md5(keyA), "AES"), new IvParameterSpec(md5(keyB)));
        return cipher;
    }

    private static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
