/*
 * Derives a 3DES-CBC key and IV from an access code and uses them to encrypt or decrypt gateway
 * payloads. The constructor hashes PREFIX+code+SUFFIX with SHA-256 and sets up one encrypting and
 * one decrypting cipher that every later call reuses. Because both use NoPadding, encrypt
 * zero-pads its input itself, and GW_TLV removes the padding using the length it sends. Neither
 * call throws on a cipher error: each logs a stack trace and returns an empty array.
 */
package io.elvador.flirgwapp.dataModel;

import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class GwDataCompressHelper {
    private static final String TAG = "GDCH";
    private static final String PREFIX = "FLIR:";
    private static final String SUFFIX = "+NOEAA";

    Cipher cipherENCRYPT, cipherDECRYPT;
    byte[] sha256, dex3Key, dex3Iv;

    public GwDataCompressHelper(String code){
        Log.e("xx","new GwDataCompressHelper");
        try{
            // 3DES key is bytes 8..31 of the SHA-256 hash, the IV its first 8 bytes
            sha256 = getHash(PREFIX+code+SUFFIX);
            dex3Key = Arrays.copyOfRange(sha256, 8, 32);
            dex3Iv = Arrays.copyOf(sha256, 8);
            DESedeKeySpec keySpec = new DESedeKeySpec(dex3Key);
            SecretKey key = SecretKeyFactory.getInstance("desede").generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(dex3Iv);
            cipherENCRYPT = Cipher.getInstance("desede/CBC/NoPadding");
            cipherDECRYPT = Cipher.getInstance("desede/CBC/NoPadding");
            // Cipher.doFinal returns each cipher to this initialised state, so every message
            // starts from the same IV and no call depends on an earlier one.
            cipherENCRYPT.init(Cipher.ENCRYPT_MODE, key, iv);
            cipherDECRYPT.init(Cipher.DECRYPT_MODE, key, iv);

        }catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(byte[] data){

        // zero-pad up to the 8-byte block size
        if(data.length % 8 !=0){
            // Example: 13 bytes gives blockCount 2 and a 16-byte buffer whose last 3 bytes are
            // zero. An input already a multiple of 8, including an empty one, is passed through
            // unpadded.
            int blockCount = data.length / 8 +1;
            ByteBuffer buffer = ByteBuffer.allocate(blockCount*8);
            buffer.put(data);
            data = buffer.array();
        }

        byte[] cryptotext = new byte[0];
        try {
            cryptotext = cipherENCRYPT.doFinal(data);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return cryptotext;
    }

    public byte[] decrypt(byte[] data){
        // CBC without padding cannot decrypt a length that is not a multiple of the block size (8
        // for DESede). Such input is returned as it is, so the caller receives the ciphertext.
        if(data.length % cipherDECRYPT.getBlockSize() !=0){
            Log.e(TAG,"decrypt size not correct:"+data.length);
            return data;
        }
        byte[] outdata = new byte[0];
        try {
            outdata =   cipherDECRYPT.doFinal(data);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return outdata;
    }

    /**
     * Computes the SHA-256 hash and returns the bytes
     *
     * @param inputtext The text to hash
     * @return The SHA-256 hash
     */
    public byte[] getHash(String inputtext) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        return digest.digest(inputtext.getBytes());
    }

    /**
     * Helper function to convert the bytes into string hex
     *
     * @param data The bytes to convert
     * @return The upper-case hex string
     */
    public static String bin2hex(byte[] data) {
        // BigInteger with signum 1 treats the bytes as unsigned, and the width of two digits per
        // byte restores leading zeros. For example, {0x00, 0x0A} gives "000A".
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }
}
