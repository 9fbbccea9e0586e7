package cn.com.garrolix.corelib.webservice;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing for the SMS server (MD5) and the custom server (SHA-256), and decryption of
 * the encrypted values the business server hands out.
 */
public class ApiUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Shared secret appended to the signed text ("&key=" + SIGN_KEY).
     */
    public static final String SIGN_KEY = "YOUR_API_SIGN_KEY";
    /**
     * AES key (16 characters) of the values that decrypt() reads.
     */
    public static final String AES_KEY = "YOUR_AES_KEY_16C";

    private ApiUtils() {
    }

    /**
     * The parameters without null values, sorted by name, with the raw values.
     */
    private static TreeMap<String, String> signedParams(Map<String, Object> params) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                sorted.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return sorted;
    }

    private static String signText(TreeMap<String, String> sorted) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return text.append("key=").append(SIGN_KEY).toString();
    }

    private static String digestHex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The "signature" of an SMS server request: lower-case hex MD5 of
     * "k1=v1&k2=v2&...&key=SIGN_KEY" over the sorted parameters. The map is not changed.
     */
    public static String signMD5(Map<String, Object> params) {
        return digestHex("MD5", signText(signedParams(params)));
    }

    /**
     * The signed query of a custom server request: "k1=v1&k2=v2&...&sign=<hex>" with the values
     * URL-encoded, where sign is the lower-case hex SHA-256 of "k1=v1&...&key=SIGN_KEY" over the
     * raw values.
     */
    public static String signSHA256(Map<String, Object> params) {
        TreeMap<String, String> sorted = signedParams(params);
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                query.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.append("sign=").append(digestHex("SHA-256", signText(sorted))).toString();
    }

    /**
     * Decrypts Base64 AES/ECB/PKCS5Padding text made with AES_KEY.
     *
     * @return the plain text, null for text that does not decrypt
     */
    public static String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
