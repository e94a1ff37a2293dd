package ru.calbeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * The protocol cipher: what one side encrypts, the other side decrypts with the same keys only.
 * Plain JUnit: android.util.Base64 comes as real code from the android-all jar.
 */
public class CipherHelperTest {

    private static final byte[] KEY_A = "key-a".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEY_B = "key-b".getBytes(StandardCharsets.UTF_8);
    private static final String TEXT = "app_type=client_android\nuid=\ncomment=Подъезд 2";

    @Test
    public void roundTripIsDeterministicAndAcceptsWrappedBase64() throws Exception {
        CipherHelper cipher = CipherHelper.getInstance();
        String enc = cipher.encrypt(TEXT, KEY_A, KEY_B);
        assertEquals(enc, cipher.encrypt(TEXT, KEY_A, KEY_B));
        assertFalse(enc.contains("\n"));
        assertEquals(TEXT, cipher.decrypt(enc, KEY_A, KEY_B));
        // the same cipher text with line breaks every 76 characters
        String wrapped = Base64.encodeToString(Base64.decode(enc, Base64.NO_WRAP), Base64.DEFAULT);
        assertEquals(TEXT, cipher.decrypt(wrapped, KEY_A, KEY_B));
        assertEquals(TEXT, cipher.transform(enc, KEY_A, KEY_B));
    }

    @Test
    public void otherKeysDoNotRecoverTheText() {
        String decrypted;
        try {
            String enc = CipherHelper.getInstance().encrypt(TEXT, KEY_A, KEY_B);
            decrypted = CipherHelper.getInstance().decrypt(enc, KEY_B, KEY_A);
        } catch (Exception e) {
            decrypted = null;
        }
        assertNotEquals(TEXT, decrypted);
    }
}
