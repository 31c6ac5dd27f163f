/*
 * Key bytes that StreamDecryptor selects by a stream's version byte, each the default-charset
 * encoding of a string.
 */
package com.cyrelor.base.assets;

final class EncryptionKeys {
    static final byte[] keyV1 = String.format("%s", "AES_KEY_V1_PLACEHOLDER").getBytes();
    static final byte[] keyV2 = String.format("%s", "AES_KEY_V2_PLACEHOLDER").getBytes();
    static final byte[] keyV3 = String.format("%s", "AES_KEY_V3_PLACEHOLDER").getBytes();
}
