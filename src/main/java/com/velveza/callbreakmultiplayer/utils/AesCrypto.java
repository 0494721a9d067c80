/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, giving and taking Base64
 * strings. encrypt and decrypt first turn the passphrase into a 32-character lowercase hex string
 * through sha256Hex, whose 32 ASCII bytes become a 256-bit key. Both then hand off to crypt, which
 * copies key and IV into buffers on the instance and re-initialises the one shared Cipher. Because
 * that state is shared, calls on one instance must not overlap across threads. A round trip needs
 * the same passphrase and IV string on both sides.
 */
package com.velveza.callbreakmultiplayer.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AesCrypto {
    // Created when the field is initialised, which is why the constructor declares the algorithm
    // and padding exceptions.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // Overwritten on every call; only its first keySize bytes are replaced, and keys from
    // sha256Hex always fill all 32.
    byte[] key = new byte[32];
    byte[] iv = new byte[16];

    public AesCrypto() throws NoSuchAlgorithmException, NoSuchPaddingException {
    }

    private String crypt(String message, String key, CryptMode cryptMode, String iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        String outputStr;
        // Input longer than a buffer is cut to 32 key or 16 IV bytes; a shorter IV is padded with
        // zero bytes, not with the bytes an earlier call left (the key always has 32).
        int keySize = (key.getBytes("UTF-8").length > this.key.length) ? this.key.length : key.getBytes("UTF-8").length;
        int ivSize = (iv.getBytes("UTF-8").length > this.iv.length) ? this.iv.length : iv.getBytes("UTF-8").length;

        System.arraycopy(key.getBytes("UTF-8"), 0, this.key, 0, keySize);
        Arrays.fill(this.iv, (byte) 0);
        System.arraycopy(iv.getBytes("UTF-8"), 0, this.iv, 0, ivSize);

        SecretKeySpec secretKeySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec iVspec = new IvParameterSpec(this.iv);


        // The enum has two values, so exactly one branch runs; the "" set here is replaced by the
        // decrypt branch.
        if (cryptMode.equals(CryptMode.ENCRYPT)) {
            // init resets the cipher on every call, so nothing from an earlier encrypt or decrypt
            // carries over.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iVspec);

            // Base64.DEFAULT breaks lines every 76 characters and ends with a newline. A 16-byte
            // message pads to 32 bytes, which gives 44 characters plus a newline.
            byte[] enc = Base64.encodeToString(cipher.doFinal(message.getBytes("UTF-8"))
                    , Base64.DEFAULT).getBytes();
            outputStr = new String(enc);
        } else {
            outputStr = "";
        }


        if (cryptMode.equals(CryptMode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iVspec);

            byte[] dec = Base64.decode(message.getBytes(), Base64.DEFAULT);
            // Input whose decoded length is not a multiple of 16 fails with
            // IllegalBlockSizeException, and a wrong key usually fails the padding check with
            // BadPaddingException. A wrong IV alone garbles only the first 16 bytes and goes
            // unnoticed.
            byte[] utf8 = cipher.doFinal(dec);
            outputStr = new String(utf8);
        }

        return outputStr;

    }

    public String encrypt(String plainText, String key, String iv) throws
            UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        // Only the passphrase is hashed; the IV string is used as its raw UTF-8 bytes.
        return crypt(plainText, sha256Hex(key, 32), CryptMode.ENCRYPT, iv);
    }

    public String decrypt(String cryptText, String key, String iv) throws
            UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        return crypt(cryptText, sha256Hex(key, 32), CryptMode.DECRYPT, iv);
    }

    public static String sha256Hex(String input, int keySize) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String hex_data;
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(input.getBytes("UTF-8"));
        byte[] hash = sha256.digest();
        StringBuffer hexString = new StringBuffer();
        // "%02x" prints a Byte as two unsigned digits (-1 gives "ff"), so the 32-byte digest
        // always yields 64 characters.
        for (byte aHash : hash) {
            hexString.append(String.format("%02x", aHash));
        }
        // With keySize 32 the first 32 of the 64 hex characters are kept; any keySize above 64
        // returns all 64, and a negative one makes substring throw.
        if (keySize <= hexString.toString().length()) {
            hex_data = hexString.toString().substring(0, keySize);
        } else {
            hex_data = hexString.toString();
        }

        return hex_data;
    }

    private enum CryptMode {
        ENCRYPT, DECRYPT
    }

}
