/*
 * Uses Java serialization with custom writeObject and readObject hooks to store the cookie's name,
 * value, domain, path, max age, secure flag and version, then writes the bytes as lowercase hex.
 * decode reverses this: two hex digits per byte, then deserialization rebuilds an HttpCookie from
 * the fields in the same order. Cookie attributes outside these seven are not written, so they do
 * not come back from decode.
 */
package com.cyrelor.base.net.cookie;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Turns an HttpCookie into a hex string and back, for the preferences of PersistentCookieStore.
 */
public class SerializableHttpCookie implements Serializable {
    private static final String TAG = SerializableHttpCookie.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    /**
     * Transient so default serialization skips it; writeObject stores its fields instead.
     */
    private transient HttpCookie cookie;

    public String encode(HttpCookie cookie) {
        // The cookie is kept on this instance because serialization writes this object, and
        // writeObject reads the field from it.
        this.cookie = cookie;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(os)) {
            out.writeObject(this);
        } catch (IOException e) {
            Log.w(TAG, "cannot encode cookie", e);
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : os.toByteArray()) {
            // Masking with 0xff maps a byte to 0 to 255, so each byte gives exactly two digits;
            // for example, the byte -1 becomes ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public HttpCookie decode(String encoded) {
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(encoded.substring(i * 2, i * 2 + 2), 16);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ((SerializableHttpCookie) in.readObject()).cookie;
        } catch (IOException | ClassNotFoundException e) {
            Log.w(TAG, "cannot decode cookie", e);
            return null;
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getPath());
        out.writeLong(cookie.getMaxAge());
        out.writeBoolean(cookie.getSecure());
        out.writeInt(cookie.getVersion());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        cookie.setDomain((String) in.readObject());
        cookie.setPath((String) in.readObject());
        cookie.setMaxAge(in.readLong());
        cookie.setSecure(in.readBoolean());
        cookie.setVersion(in.readInt());
    }
}
