/*
 * Derives, stores and caches AES keys for app data, and encrypts and decrypts with
 * AES/CBC/PKCS5Padding. A shared key comes from PBKDF2 over the string from GeneralUtils.getUuid
 * and a random salt that is persisted in SharedPreferences. The data key is derived once,
 * encrypted with the shared key and stored Base64-encoded in the same preferences. Later calls
 * decrypt the stored copy. The salt and both keys are cached in static fields until
 * clearMemoryCache runs, and applicationContext must be set before any call that reaches the
 * preferences.
 */
package com.allara.teamwork.base.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.allara.teamwork.base.Utils.GeneralUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityManager {

    /**
     * This is the IV for getCipher and for the stored-key encryption in getSecretKey, zero-padded
     * to 16 bytes. Changing it would stop the stored key from decrypting to the same bytes.
     */
    public static final String teamworkIV = "Teamwork";
    private final static String SECRET_KEY = "SECRET_KEY";
    private final static String SECRET_KEY_SALT = "SECRET_KEY_SALT";
    private final static String SESSION_DATA = "SessionData";

    /**
     * These caches are filled lazily and emptied only by clearMemoryCache.
     */
    private static SecretKey secretKey;
    private static SecretKey sharedSecretKey;
    private static String secretKeySalt;

    /**
     * The preference methods and getSharedSecretKey dereference this, so they throw
     * NullPointerException while it is null.
     */
    public static Context applicationContext;

    /**
     * Only memory is cleared and the preference values stay, so the next getSecretKey decrypts the
     * same stored key again.
     */
    public static void clearMemoryCache() {
        secretKey = null;
        sharedSecretKey = null;
        secretKeySalt = null;
    }

    public static byte[] decrypt(byte[] value, SecretKey key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] temp = new byte[16];
            // This fits the IV to the 16-byte AES block: a longer array is cut to its first 16
            // bytes and a shorter one is zero-padded.
            System.arraycopy(iv, 0, temp, 0, iv.length <= 16 ? iv.length : 16);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(temp));
            // Any failure, such as a padding error from a wrong key or IV, is caught and returns
            // null, so callers must check the result.
            return cipher.doFinal(value);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AES encryption
     *
     * @param unencrypted
     * @param key the secret key to be used (must be either 128, 192 or 256 bits long)
     * @param iv
     * @return the encrypted value
     */
    public static byte[] encrypt(byte[] unencrypted, SecretKey key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] temp = new byte[16];
            // The IV is fitted the same way as in decrypt, so data encrypted with an iv array
            // decrypts with that same array.
            System.arraycopy(iv, 0, temp, 0, iv.length <= 16 ? iv.length : 16);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(temp));
            return cipher.doFinal(unencrypted);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Generate a new secret key
     *
     * @param password
     * @param salt
     * @return the secretkey instance
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static SecretKey generateSecretKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // This runs PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit output. Callers re-wrap
        // the encoded bytes as an AES SecretKeySpec so AES ciphers accept the key.
        return factory.generateSecret(new PBEKeySpec(password, salt, 1000, 256));
    }

    /**
     * Generate secret key salt string
     * @return the secret key salt string
     */
    public static String generateSecretKeySalt() throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // 20 random bytes encode to a 28-character Base64 string, and NO_WRAP keeps line breaks
        // out.
        byte[] keySalt = new byte[20];
        random.nextBytes(keySalt);

        return new String(Base64.encode(keySalt, Base64.NO_WRAP));
    }

    /**
     * Obtain a cipher to encrypt or decrypt data
     *
     * @param secretKey the secret key to be used
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return the cipher
     */
    public static Cipher getCipher(SecretKey secretKey, int mode) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            byte[] iv1 = teamworkIV.getBytes();
            // This builds the same zero-padded 16-byte IV that encrypt and decrypt make from
            // teamworkIV.getBytes(), so all three agree.
            System.arraycopy(iv1, 0, iv, 0, iv1.length <= 16 ? iv1.length : 16);
            cipher.init(mode, secretKey, new IvParameterSpec(iv));
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Return the secretKey used for encrypting data
     *
     * @return secretKey
     */
    public static SecretKey getSecretKey() {
        if (secretKey == null) {
            // A stored copy exists, so it is Base64-decoded and decrypted with the shared key,
            // which depends on the UUID and the persisted salt.
            if (!TextUtils.isEmpty(getSecretKeyCache())) {
                byte[] encodedKey = decrypt(Base64.decode(getSecretKeyCache(), Base64.NO_WRAP), getSharedSecretKey(), teamworkIV.getBytes());
                secretKey = new SecretKeySpec(encodedKey, "AES");
            }
            else {
                try {
                    // On the first run, a fresh random string is the PBKDF2 password and the
                    // persisted salt's bytes are the salt. The password is never stored, so the
                    // key survives only as the encrypted copy written below.
                    String HashedPass = SecurityManager.generateSecretKeySalt();
                    // getSecretKeySalt persists the salt before getSharedSecretKey reads it, so
                    // both keys derive from the same stored salt.
                    String hashedUuidAndSalt = SecurityManager.getSecretKeySalt();

                    secretKey = SecurityManager.generateSecretKey(HashedPass.toCharArray(), hashedUuidAndSalt.getBytes());
                    secretKey = new SecretKeySpec(secretKey.getEncoded(), "AES");

                    byte [] secret = encrypt(secretKey.getEncoded(), getSharedSecretKey(), teamworkIV.getBytes());
                    // Without this write, every process start would create a different key.
                    setSecretKeyCache(Base64.encodeToString(secret, Base64.NO_WRAP));
                }
                catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    // On failure secretKey stays null and null is returned, and the next call
                    // tries again.
                    e.printStackTrace();
                }
            }
        }

        return secretKey;
    }

    /**
     * These synchronized static methods share the class lock, so preference reads and writes don't
     * interleave.
     */
    public static synchronized String getSecretKeyCache() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SESSION_DATA, Context.MODE_PRIVATE);
        return prefs.getString(SECRET_KEY, null);
    }

    /**
     * Return the secretKeySalt used for encrypting data
     *
     * @return secretKeySalt
     */
    public static String getSecretKeySalt() {

        // The salt is looked up in memory first, then in SharedPreferences, and only then
        // generated and persisted.
        if (secretKeySalt == null) {
            secretKeySalt = getSecretKeySaltCache();
        }

        // The salt must stay stable: both keys derive from it, so a new salt would make the stored
        // key undecryptable.
        if (secretKeySalt == null){
            try {
                secretKeySalt = generateSecretKeySalt();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            if (secretKeySalt != null) {
                setSecretKeySaltCache(secretKeySalt);
            }
        }

        return secretKeySalt;
    }

    public static synchronized String getSecretKeySaltCache() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SESSION_DATA, Context.MODE_PRIVATE);
        return prefs.getString(SECRET_KEY_SALT, null);
    }

    public static SecretKey getSharedSecretKey() {
        if (sharedSecretKey == null) {
            try {
                // The UUID string is the password and the persisted salt's bytes are the salt.
                // This key is never stored and is recomputed after each process start.
                sharedSecretKey = SecurityManager.generateSecretKey(GeneralUtils.getUuid(applicationContext).toCharArray(), getSecretKeySalt().getBytes());
                sharedSecretKey = new SecretKeySpec(sharedSecretKey.getEncoded(), "AES");
            }
            catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }
        return sharedSecretKey;
    }

    public static String getSqlCipherDBSecretKey() {
        // The x'…' wrapper holds Arrays.toString of the Base64-encoded key bytes, which is a
        // bracketed, comma-separated list of decimal byte values.
        return "x'" + Arrays.toString(Base64.encode(SecurityManager.getSecretKey().getEncoded(), Base64.NO_WRAP)) + "'";
    }

    public static synchronized void setSecretKeyCache(String value) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SESSION_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SECRET_KEY, value);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public static synchronized void setSecretKeySaltCache(String value) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SESSION_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SECRET_KEY_SALT, value);
        editor.commit();
    }
}
