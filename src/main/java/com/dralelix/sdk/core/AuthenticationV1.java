/*
 * Answers a Bluetooth LE authentication challenge. computePassword splits the ciphertext into four
 * 32-byte blocks, decrypts each with a fixed AES-256 CBC key and IV, and hands the plaintexts to
 * checkAuth. checkAuth slices them into a 32-byte key, four 8-byte marker fields and several
 * 16-byte pieces. It builds a reply only when the key equals BLE_PW_STR and every marker matches.
 * The reply is two interleaved 32-byte values encrypted with that key, returned with a
 * time-derived password. isAuthAck separately tests whether a Crypter-decrypted answer starts with
 * OK.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AuthenticationV1 {
    /**
     * Returns null if any decryption throws or checkAuth rejects the blocks. Otherwise it returns
     * three arrays in order: reply, new password, pwBeforeChk1. The cast holds because computePw
     * builds a Vector.
     */
    static Vector<byte[]> computePassword(byte[] bleEncryptedData) {
        // Expects four consecutive 32-byte ciphertexts, 128 bytes in all. Each slice is two AES
        // blocks long, which the NoPadding cipher requires.
        byte[] encrypted_extuuid_4 = Arrays.copyOfRange(bleEncryptedData, 0, 32);
        byte[] encrypted_int_extuuid_1 = Arrays.copyOfRange(bleEncryptedData, 32, 32 * 2);
        byte[] encrypted_extuuid_1 = Arrays.copyOfRange(bleEncryptedData, 32 * 2, 32 * 3);
        byte[] encrypted_int_extuuid_2 = Arrays.copyOfRange(bleEncryptedData, 32 * 3, 32 * 4);

        try {
            byte[] extuuid_4 = decryptAES256_Challenge(encrypted_extuuid_4);
            byte[] int_extuuid_1 = decryptAES256_Challenge(encrypted_int_extuuid_1);
            byte[] extuuid_1 = decryptAES256_Challenge(encrypted_extuuid_1);
            byte[] int_extuuid_2 = decryptAES256_Challenge(encrypted_int_extuuid_2);

            return (Vector<byte[]>) checkAuth(extuuid_4, int_extuuid_1, extuuid_1, int_extuuid_2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Must equal, character for character, the 32 bytes assembled into aesKey, decoded with the
     * platform default charset.
     */
    private static final String BLE_PW_STR = "PLACEHOLDER_BLE_PASSWORD_32_CHR_";

    private static List<byte[]> checkAuth(byte[] extuuid_4, byte[] int_extuuid_1, byte[] extuuid_1, byte[] int_extuuid_2) {
        byte[] aesKey = new byte[16 * 2];
        byte[] extuuid_str = new byte[8];
        byte[] extuuid_int = new byte[8];
        byte[] intuuid_str = new byte[8];
        byte[] intuuid_int = new byte[8];
        byte[] pw_back = new byte[8 * 2];
        byte[] pw_front = new byte[8 * 2];
        byte[] pwBeforeChk1 = new byte[8 * 2];
        byte[] pwBeforeChk2 = new byte[8 * 2];

        // Byte map: aesKey is extuuid_4[0..15] plus int_extuuid_1[8..23]. pwBeforeChk2, later the
        // reply IV, is extuuid_1[8..15] plus int_extuuid_2[0..7]. The markers come from
        // int_extuuid_1[0..7], int_extuuid_2[8..15], extuuid_1[16..23] and int_extuuid_2[16..23].
        System.arraycopy(extuuid_4, 0, aesKey, 0, 16);
        System.arraycopy(int_extuuid_1, 8, aesKey, 16, 16);
        System.arraycopy(extuuid_4, 16, pw_back, 0, 8);
        System.arraycopy(extuuid_1, 0, pw_back, 8, 8);

        System.arraycopy(extuuid_4, 24, pw_front, 0, 8);
        System.arraycopy(extuuid_1, 24, pw_front, 8, 8);

        System.arraycopy(int_extuuid_1, 24, pwBeforeChk1, 0, 8);
        System.arraycopy(int_extuuid_2, 24, pwBeforeChk1, 8, 8);

        System.arraycopy(int_extuuid_1, 0, extuuid_str, 0, 8);
        System.arraycopy(extuuid_1, 8, pwBeforeChk2, 0, 8);

        System.arraycopy(int_extuuid_2, 0, pwBeforeChk2, 8, 8);
        System.arraycopy(int_extuuid_2, 8, extuuid_int, 0, 8);

        System.arraycopy(extuuid_1, 16, intuuid_str, 0, 8);
        System.arraycopy(int_extuuid_2, 16, intuuid_int, 0, 8);


        String aesKeyCheck = new String(aesKey);
        String aesstrCheck = new String(extuuid_str);
        String aesintCheck = new String(extuuid_int);
        String intstrCheck = new String(intuuid_str);
        String intintCheck = new String(intuuid_int);

        // If the key or any of the four markers differs, nothing is encrypted and the method
        // returns null.
        if (aesKeyCheck.equals(BLE_PW_STR) && aesstrCheck.equals("UUID_ext") && aesintCheck.equals("uuid_EXT") && intstrCheck.equals("UUID_int") && intintCheck.equals("uuid_INT")) {
            long now = System.currentTimeMillis();
            // The 16-byte buffer holds the current milliseconds as a big-endian long in bytes
            // 0..7, with bytes 8..15 left zero.
            byte[] nowByte = ByteBuffer.allocate(16).putLong(now).array();

            // dec1 puts pwBeforeChk1 at even indices and pw_front at odd ones. dec2 puts pw_back
            // at even indices and nowByte at odd ones. Each is 32 bytes.
            byte[] dec1 = computePwChk1(pwBeforeChk1, pw_front);
            byte[] dec2 = computePwChk2(pw_back, nowByte);

            try {
                // Both calls use the 32-byte aesKey (AES-256) and the 16-byte IV pwBeforeChk2. A
                // 32-byte input comes back as 48 bytes, and only the first 32 of each go into
                // toSend.
                byte[] enc1 = encryptAES256_Challenge(pwBeforeChk2, aesKey, dec1);
                byte[] enc2 = encryptAES256_Challenge(pwBeforeChk2, aesKey, dec2);

                byte[] toSend = new byte[32 * 2];
                System.arraycopy(enc1, 0, toSend, 0, 32);
                System.arraycopy(enc2, 0, toSend, 32, 32);


                List<byte[]> newPw = computePw(nowByte, pw_back, pwBeforeChk1);
                // Inserting at index 0 gives the final order: 64-byte reply, 32-byte password,
                // pwBeforeChk1.
                newPw.add(0, toSend);

                return newPw;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Interleaves nowByte at even indices with pw_back at odd ones: pw[0]=nowByte[0],
     * pw[1]=pw_back[0], pw[2]=nowByte[1]. Each input must supply 16 bytes.
     */
    private static List<byte[]> computePw(byte[] nowByte, byte[] pw_back, byte[] pwBeforeChk1) {
        int nowIndex = 0;
        int backIndex = 0;

        byte[] pw = new byte[8 * 2 * 2];

        for (int i = 0; i < pw.length; ++i) {
            if (i % 2 == 0) {
                pw[i] = nowByte[nowIndex];
                nowIndex++;
            } else {
                pw[i] = pw_back[backIndex];
                backIndex++;
            }
        }

        Vector<byte[]> ret = new Vector<byte[]>();
        ret.add(pw);
        ret.add(pwBeforeChk1);

        return ret;
    }

    /**
     * Same interleaving: the first argument fills even indices and the second fills odd ones, 16
     * bytes from each.
     */
    private static byte[] computePwChk1(byte[] pwBeforeChk1, byte[] toemp) {
        int beforeChk1Index = 0;
        int toempIndex = 0;

        byte[] ret = new byte[8 * 2 * 2];

        for (int i = 0; i < ret.length; ++i) {
            if (i % 2 == 0) {
                ret[i] = pwBeforeChk1[beforeChk1Index];
                beforeChk1Index++;
            } else {
                ret[i] = toemp[toempIndex];
                toempIndex++;
            }
        }

        return ret;
    }

    private static byte[] computePwChk2(byte[] pwBeforeChk2, byte[] toemp) {
        int beforeChk1Index = 0;
        int toempIndex = 0;

        byte[] ret = new byte[8 * 2 * 2];

        for (int i = 0; i < ret.length; ++i) {
            if (i % 2 == 0) {
                ret[i] = pwBeforeChk2[beforeChk1Index];
                beforeChk1Index++;
            } else {
                ret[i] = toemp[toempIndex];
                toempIndex++;
            }
        }

        return ret;
    }

    /**
     * Uses a fixed key and IV in CBC mode without padding, so the input length must be a multiple
     * of 16 or doFinal throws. Output length equals input length.
     */
    private static byte[] decryptAES256_Challenge(byte[] toDecrypt) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] key = "PLACEHOLDER_AES256_KEY_32_BYTES_".getBytes("UTF8"); // 32 bytes = 256 bits
        byte[] iv = "PLACEHOLDER_IV16".getBytes("UTF8");

        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKeySpec specification = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, specification, ivspec);

        return cipher.doFinal(toDecrypt);
    }

    private static byte[] encryptAES256_Challenge(byte[] iv, byte[] key, byte[] toEncrypt) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKeySpec specification = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, specification, ivspec);

        // d is always between 1 and 16, never 0, so aligned input still grows by a full block: 32
        // bytes become 48 before encryption.
        int d = 16 - toEncrypt.length % 16;
        int tmpEncryptAESLen = toEncrypt.length;
        toEncrypt = ByteUtils.fillToSize(toEncrypt, toEncrypt.length + d, (byte) 0, false);
        return cipher.doFinal(toEncrypt);
    }

    /**
     * Returns false for null input or a decrypted result that is null or shorter than 2 bytes.
     * Returns true only when the first two decrypted bytes are ASCII O and K.
     */
    static boolean isAuthAck(byte[] encryptedData, Crypter crypter) {
        if (encryptedData == null)
            return false;
        byte[] decryptedData = crypter.decrypt(encryptedData);
        if (decryptedData == null || decryptedData.length < 2)
            return false;
        return decryptedData[0] == 'O' && decryptedData[1] == 'K';
    }
}
