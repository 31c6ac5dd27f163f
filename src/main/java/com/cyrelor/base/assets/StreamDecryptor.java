/*
 * Wraps an encrypted asset stream in an AES/CBC decrypting stream after reading its header. The
 * header is one version byte that picks the key, eight skipped bytes and a 16-byte initialization
 * vector, so bytes 0 to 24 are consumed and the ciphertext starts at offset 25.
 */
package com.cyrelor.base.assets;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StreamDecryptor {

    public static InputStream decrypt(InputStream is) throws IOException {
        // A null input gives back null instead of throwing, so callers must check the result.
        if (is == null) {
            return null;
        }

        SecretKeySpec key;
        IvParameterSpec iv;

        final DataInputStream dis = new DataInputStream(is);

        // the first byte selects the key version
        switch (dis.readByte()) {
            case 42:
                key = new SecretKeySpec(EncryptionKeys.keyV1, "AES");
                break;
            case 43:
                key = new SecretKeySpec(EncryptionKeys.keyV2, "AES");
                break;
            case 44:
                key = new SecretKeySpec(EncryptionKeys.keyV3, "AES");
                break;
            default:
                // Any version byte other than 42, 43 or 44 fails before the rest of the header is
                // read.
                throw new IOException("unsupported encryption version");
        }

        // skip the next 8 bytes
        dis.readFully(new byte[8], 0, 8);

        // read in the initialization vector
        final byte[] ivBytes = new byte[16];
        // readFully throws EOFException if the stream ends before the full 25-byte header.
        dis.readFully(ivBytes, 0, 16);
        iv = new IvParameterSpec(ivBytes);

        final Cipher cipher;
        try {
            // With NoPadding, no padding is removed, so any padding bytes in the ciphertext reach
            // the reader.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
        } catch (InvalidKeyException e) {
            throw new IOException("invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException("invalid algorithm parameter", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no such algorithm", e);
        } catch (NoSuchPaddingException e) {
            throw new IOException("no such padding", e);
        }

        // Decryption happens lazily as the caller reads, and closing the result closes dis and the
        // underlying stream.
        return new CipherInputStream(dis, cipher);
    }
}
