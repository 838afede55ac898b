/*
 * Hashes a string with MD5 and returns the digest as a base-36 number, so results are short and
 * use only digits and lowercase letters.
 */
package app.hash;

import com.nostra13.universalimageloader.utils.L;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher implements Hasher{

    private static final String ALGORITHM = "MD5";

    private static final int RADIX = 36;

    @Override
    public String hash(String value) {
        byte[] content = value.getBytes();
        byte[] digest = digest(content);
        // The digest bytes are read as a signed two's-complement number, so abs() keeps the
        // base-36 text free of a minus sign; leading zeros vanish, so lengths vary.
        BigInteger bigInteger = new BigInteger(digest).abs();
        return bigInteger.toString(RADIX);
    }

    private byte[] digest(byte[] content) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            digest.update(content);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            L.e(e);
        }
        return hash;
    }
}
