// Part of the stand-in for the app's servers: the server side of the app's request signing.
package standin.server;

import cn.com.garrolix.corelib.webservice.ApiUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of the app's request signing (ApiUtils.signMD5 / signSHA256) and of the
 * encryption ApiUtils.decrypt undoes, with the keys the app and its servers share.
 */
final class Signatures {

    private Signatures() {
    }

    /** The text both signatures hash: entries other than sign/signature, sorted by key, k=v&amp;..., then &amp;key=SIGN_KEY. */
    static String signText(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getKey().equals("sign") || entry.getKey().equals("signature") || entry.getValue() == null) {
                continue;
            }
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return text.append("key=").append(ApiUtils.SIGN_KEY).toString();
    }

    /** True when "signature" is the MD5 of the other query parameters (and a timestamp is present). */
    static boolean md5Valid(Map<String, String> query) {
        String signature = query.get("signature");
        return signature != null && query.containsKey("timestamp")
                && signature.equalsIgnoreCase(hex(digest("MD5", signText(query).getBytes(StandardCharsets.UTF_8))));
    }

    /** True when "sign" is the SHA-256 of the other query parameters (and a timestamp is present). */
    static boolean sha256Valid(Map<String, String> query) {
        String sign = query.get("sign");
        return sign != null && query.containsKey("timestamp")
                && sign.equalsIgnoreCase(hex(digest("SHA-256", signText(query).getBytes(StandardCharsets.UTF_8))));
    }

    /** AES/ECB/PKCS5Padding with AES_KEY, standard Base64: what ApiUtils.decrypt reads. */
    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ApiUtils.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("AES", e);
        }
    }

    static String hmacHex(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256", e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm, e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return s.toString();
    }
}
