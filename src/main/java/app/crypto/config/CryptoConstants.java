/*
 * Holds the AES key, IV and plain-text suffix strings, which AppStart also uses for its $KEY and
 * $IV arguments.
 */
package app.crypto.config;

/**
 * AES-128 key and IV of the data the app encrypts (16 ASCII characters each), and the suffix
 * appended to the plain text before it is encrypted.
 */
public class CryptoConstants {

    public static final String KEY = "MinuPay2-AES-Key";

    public static final String IV = "MinuPay2-AES-IV!";

    public static final String SUFFIX = "|mpay";
}
