package io.milerix.platform.common.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stored connection secrets (target passwords, secret keys) are kept as the Base64 form of their
 * UTF-8 bytes.
 */
public class EncryptionUtil {

    public static String decryptPassword(String encryptedPassword) {
        // Throws IllegalArgumentException when the input is not valid Base64, and
        // NullPointerException when it is null.
        return new String(Base64.getDecoder().decode(encryptedPassword), StandardCharsets.UTF_8);
    }
}
