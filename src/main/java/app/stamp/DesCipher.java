/*
 * Converts strings to and from DES-encrypted Base64 text using a key string. encrypt UTF-8 encodes
 * the text, encrypts it and Base64 encodes the bytes, and decrypt undoes those steps in reverse.
 * Both methods build the key the same way, so text only round-trips when the same key string is
 * used.
 */
package app.stamp;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
    public static String decrypt(String encryptedString, String encryptionKey) {
        try {
            // DESKeySpec takes the first 8 bytes of the key; a shorter key throws, and the method
            // then returns an empty string.
            DESKeySpec key = new DESKeySpec(encryptionKey.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(key);
            byte[] encryptedText = Base64.decode(encryptedString, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] plainTextPwdBytes = cipher.doFinal(encryptedText);

            String decrypted = new String(plainTextPwdBytes);

            return decrypted;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, such as a wrong key or malformed input, ends here, so callers cannot tell
        // a failure from an empty plaintext.
        return "";
    }

    public static String encrypt(String textToEncrypt, String encryptionKey) {
        try {
            DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            byte[] textToEncryptBytes = textToEncrypt.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedTextBytes = cipher.doFinal(textToEncryptBytes);

            // Base64.DEFAULT wraps long output into lines and ends with a newline; Base64.decode
            // in decrypt accepts that form.
            String encrypted = Base64.encodeToString(encryptedTextBytes, Base64.DEFAULT);

            return encrypted;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
