/*
 * Turns an HttpCookie into an uppercase hex string and back, so cookies can be kept as text. The
 * fields go through Data streams in a fixed order: name, value, domain, expiry, path, version,
 * secure. decodeCookie must read them in exactly that order. A max-age is stored as an absolute
 * expiry in milliseconds and turned back into the seconds left on decode, while -1 passes through
 * both ways unchanged.
 */
package com.selvozo.connection;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.Locale;

public final class CookieCodec{
    public static String encodeCookie(HttpCookie cookie){
        // -1 marks a cookie without a max-age, which is kept as -1 instead of being turned into a
        // time.
        long noMaxAge = -1L;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(os);
        try{
            dataOutputStream.writeUTF(cookie.getName());
            // A null value, domain or path is written as "". Decoding restores domain and path as
            // unset, but the value comes back as "".
            dataOutputStream.writeUTF(Strings.nullToEmpty(cookie.getValue()));
            dataOutputStream.writeUTF(Strings.nullToEmpty(cookie.getDomain()));

            long expiry;
            if (cookie.getMaxAge() == -1L) {
                expiry = noMaxAge;
            } else {
                // For example, a max-age of 3600 written at time T gives T + 3,600,000 ms.
                expiry = System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
            }
            dataOutputStream.writeLong(expiry);

            dataOutputStream.writeUTF(Strings.nullToEmpty(cookie.getPath()));
            dataOutputStream.writeInt(cookie.getVersion());
            dataOutputStream.writeBoolean(cookie.getSecure());
        }
        catch (IOException e) {
            // writeUTF takes at most 65535 encoded bytes per string. A longer one throws
            // UTFDataFormatException, an IOException, which surfaces as this RuntimeException.
            throw new RuntimeException("IOException writing to ByteArrayOutputStream", e);
        }
        byte[] bytes = os.toByteArray();
        return toHex(bytes);
    }

    public static HttpCookie decodeCookie(String encodedCookie){
        long noMaxAge = -1L;
        final int len = encodedCookie.length();
        // The input is expected to be the even-length hex from encodeCookie, with every two
        // characters making one byte.
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit is the high nibble, so "4A" gives (4 << 4) + 10 = 0x4A.
            data[i / 2] = (byte) ((Character.digit(encodedCookie.charAt(i), 16) << 4)
                    + Character.digit(encodedCookie.charAt(i + 1), 16));
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        try{
            String name = dataInputStream.readUTF();
            String value = dataInputStream.readUTF();
            // HttpCookie rejects an invalid name with IllegalArgumentException, which is not
            // caught here.
            HttpCookie cookie = new HttpCookie(name, value);

            String domain = Strings.emptyToNull(dataInputStream.readUTF());
            if(domain != null){
                cookie.setDomain(domain);
            }

            // The decoded max-age is the time left. The example cookie read 600 s later gets 3000,
            // and an expired cookie gets 0, so the store drops it.
            long expiry = dataInputStream.readLong();
            long maxAge;
            if(expiry == noMaxAge){
                maxAge = noMaxAge;
            } else {
                maxAge = Math.max(0L, (expiry - System.currentTimeMillis()) / 1000L);
            }
            cookie.setMaxAge(maxAge);

            String path = Strings.emptyToNull(dataInputStream.readUTF());
            if(path != null){
                cookie.setPath(path);
            }

            cookie.setVersion(dataInputStream.readInt());
            cookie.setSecure(dataInputStream.readBoolean());
            return cookie;
        } catch (IOException e) {
            throw new RuntimeException("IOException reading from ByteArrayInputStream", e);
        }
    }

    /**
     * Writes each byte as two hex digits, padded with a leading zero. The mask maps negative bytes
     * to 0–255, so -1 becomes 255, then "ff", then "FF" after upper-casing, and 0x0A becomes "0A".
     */
    private static String toHex(byte[] bytes){
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int b : bytes) {
            b &= 0xff;
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString().toUpperCase(Locale.US);
    }
}
