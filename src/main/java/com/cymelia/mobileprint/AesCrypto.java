/*
 * Encrypts strings into a self-describing byte payload and decrypts them back with a passphrase.
 * encrypt derives a 256-bit AES key from the passphrase and a fresh random salt with PBKDF2, then
 * encrypts in CBC mode under a random IV. combinePayload packs the salt, ciphertext and IV as
 * Base64 segments joined by ']'. decrypt reverses that layout; when any step throws, it falls back
 * to a scheme whose key deriveKey builds from a passphrase-seeded random generator.
 */
package com.cymelia.mobileprint;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.valmelix.logger.Logger;

public class AesCrypto {

    /**
     * encrypt and decrypt both read iterations and keyLength, and neither value is stored in the
     * payload. Changing either stops the main path from decrypting earlier payloads. The salt
     * travels inside the payload, so saltLength only affects new output.
     */
    private static int iterations = 1000;
    private static int saltLength = 8;
    private static int keyLength = 256;

    public static byte[] encrypt(String input, String key) throws
    InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException{
        SecureRandom r = new SecureRandom();
        byte[] salt = new byte[saltLength];
        r.nextBytes(salt);
        PBEKeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, iterations, keyLength);
        SecretKeyFactory keyGen = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] keyBytes = keyGen.generateSecret(keySpec).getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV length follows the cipher's block size, which is 16 bytes for AES. It is drawn
        // from the same SecureRandom as the salt.
        byte[] iv = new byte[cipher.getBlockSize()];
        r.nextBytes(iv);
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
        byte[] ciphertext = cipher.doFinal(input.getBytes("UTF-8"));
        return combinePayload(ciphertext, salt, iv);
    }

    private static byte[] combinePayload(byte[] ciphertext, byte[] salt, byte[] iv) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The layout is Base64(salt) ] Base64(ciphertext) ] Base64(IV), and decrypt relies on this
        // exact order. The Base64 alphabet has no ']', so the delimiter cannot clash with a
        // segment.
        output.write(Base64.encode(salt, Base64.DEFAULT));
        String delimiter = "]";
        output.write(delimiter.getBytes());
        output.write(Base64.encode(ciphertext, Base64.DEFAULT));
        output.write(delimiter.getBytes());
        output.write(Base64.encode(iv, Base64.DEFAULT));
        return output.toByteArray();
    }
    
    private static byte[] decodeBase64(String segment) throws UnsupportedEncodingException {
        return Base64.decode(segment.getBytes("UTF-8"), Base64.DEFAULT);
    }

    public static String decrypt(byte[] input, String key)
    throws NoSuchAlgorithmException,
    NoSuchProviderException,
    NoSuchPaddingException,
    IllegalBlockSizeException,
    BadPaddingException,
    InvalidKeyException{
        byte[] result = null;
        try {
            final String payload = new String(input, "UTF-8");
            // Index 0 is the salt, 1 the ciphertext and 2 the IV, matching combinePayload. Input
            // with fewer than three segments throws here and drops into the fallback.
            final String[] payloadParts = payload.split("]");
            final String salt_base64 = payloadParts[0];
            final String iv_base64 = payloadParts[2];
            final String ciphertext_base64 = payloadParts[1];
            final byte[] salt = decodeBase64(salt_base64);
            final byte[] iv = decodeBase64(iv_base64);
            final byte[] ciphertext = decodeBase64(ciphertext_base64);
            PBEKeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, iterations, keyLength);
            SecretKeyFactory keyGen = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = keyGen.generateSecret(keySpec).getEncoded();
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
            result = cipher.doFinal(ciphertext);
        } catch (Exception e){
            // Any failure of the main path is logged and retried: a missing segment, bad Base64 or
            // a padding error from a wrong key. The retry decrypts the whole raw input with the
            // key from deriveKey and the provider's default AES transformation. Exceptions thrown
            // inside this block reach the caller.
            Logger.printStackTrace(e);
            byte[] keyBytes = deriveKey(key);
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            result = cipher.doFinal(input);
            // Failures here are only logged, so they never change the returned plaintext.
            try {
                encrypt(new String(result), key);
            } catch (Exception ex){
                Logger.printStackTrace(ex);
            }
        }
        return new String(result);
    }
    
    /**
     * Seeds a SHA1PRNG generator with the passphrase's bytes and lets KeyGenerator draw a 128-bit
     * AES key from it. On API level 17 and above a named provider is requested, and getInstance
     * throws NoSuchProviderException if that provider is absent.
     */
    private static byte[] deriveKey(String key)
    throws NoSuchAlgorithmException,
    NoSuchProviderException {
        SecureRandom r;
        if (Build.VERSION.SDK_INT >= 17) {
            r = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            r = SecureRandom.getInstance("SHA1PRNG");
        }
        KeyGenerator kgen;
        byte[] keyBytes = key.getBytes();
        r.setSeed(keyBytes);
        kgen = KeyGenerator.getInstance("AES");
        kgen.init(128, r);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }
}
