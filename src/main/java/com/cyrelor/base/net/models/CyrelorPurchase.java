/*
 * Holds one purchase record, its raw JSON and receipt plus the parsed id, type, SKU and user id,
 * and can check an RSA signature over signed data against a Base64-encoded public key. Equality
 * and hashing look only at id, skuId and userId, so two records that differ only in json, receipt
 * or type compare equal and hash alike. The type-name constants are string values for the type
 * field.
 */
package com.cyrelor.base.net.models;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class CyrelorPurchase {
    public static final String TYPE_NAME_PURCHASE = "purchase";
    public static final String TYPE_NAME_COMPED = "comped";
    public static final String TYPE_NAME_ENTITLEMENT = "entitlement";
    public static final String TYPE_NAME_BUNDLE = "bundle";
    public static final String TYPE_NAME_SUBSCRIPTION = "subscription";
    public static final String TYPE_NAME_UNKNOWN = "unknown";
    /**
     * Log tag used by verifyReceipt for its debug and error output.
     */
    private static final String TAG = "CyrelorPurchase";

    public String json;
    public String receipt;

    public String id;
    public String type;
    public String skuId;
    public String userId;

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || CyrelorPurchase.class != o.getClass()) { return false; }

        CyrelorPurchase that = (CyrelorPurchase) o;

        // Expects id and skuId to be non-null on this object; userId alone may be null, and a null
        // userId matches only another null.
        if (!id.equals(that.id)) { return false; }
        if (!skuId.equals(that.skuId)) { return false; }
        if (userId == null) {
            return that.userId == null;
        }
        return userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, using 31 as the multiplier and 0 for a
        // null userId, so equal records always get the same hash.
        int result = id.hashCode();
        result = 31 * result + skuId.hashCode();
        result = 31 * result + (userId == null ? 0 : userId.hashCode());
        return result;
    }

    /**
     * Returns true only when the Base64-decoded signature verifies over the UTF-8 bytes of
     * signedData with the decoded RSA key; any of the caught crypto or encoding exceptions is
     * logged and gives false.
     */
    public boolean verifyReceipt(String signature, String base64PublicKey, String signedData) {
        boolean isValid = false;
        Signature sig = null;

        try {
            // The key string must be Base64 of an X.509 public key encoding; bytes that do not
            // parse as one raise InvalidKeySpecException, which is caught below.
            byte[] decodedKey = Base64.decode(base64PublicKey.getBytes("UTF-8"), Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

            //verify the signature against the signed data
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            Log.d(TAG, "Signature Object Info: ");
            Log.d(TAG, "Algorithm = " + sig.getAlgorithm());
            Log.d(TAG, "Provider = " + sig.getProvider());
            // Data has to be fed with update before verify, and it is hashed byte for byte, so any
            // change in whitespace or encoding of signedData makes verification fail.
            sig.update(signedData.getBytes("UTF-8"));
            isValid = sig.verify(Base64.decode(signature.getBytes("UTF-8"), Base64.DEFAULT));

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | UnsupportedEncodingException | SignatureException e) {
            // After a caught failure isValid stays false, so callers cannot tell a bad signature
            // from a bad key or algorithm.
            Log.e(TAG, "verifyReceipt: problem with encryption", e);
        }

        return isValid;
    }

    /**
     * Retained only in source, so it leaves nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseType {}


}
