/*
 * Exposes AES/CBC/PKCS5Padding to JavaScript as the native module AesCrypto, returning each result
 * through a promise. decrypt takes Base64 text plus a caller-supplied key and IV and resolves with
 * the UTF-8 plaintext. encrypt uses the fixed key and IV from CryptoConstants, appends
 * CryptoConstants.SUFFIX to the text, and resolves with the Base64 ciphertext.
 */
package mn.mid.mpay;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import codec.Base64Decoder;
import codec.Base64Encoder;
import app.crypto.config.CryptoConstants;

public class AesCryptoModule extends ReactContextBaseJavaModule { 
    public AesCryptoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AesCrypto";
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "0aff" gives {0x0A, 0xFF}. An
     * odd-length string throws when it reads the missing second digit.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    @ReactMethod
    public void decrypt(String cryptTxt, String key, String vector, Promise promise) {

        try {
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes; otherwise cipher.init throws
            // and the promise is rejected.
            byte[] realKey =key.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(realKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(vector.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            Base64Decoder base64 = new Base64Decoder();
            // A wrong key, wrong IV or bad padding makes doFinal throw, which also ends in
            // rejection.
            byte[] original = cipher.doFinal(base64.decodeString(cryptTxt));

            promise.resolve(new String(original,"utf-8"));

        } catch (Exception ex) {
            ex.printStackTrace();

            promise.reject(ex);
        }
    }
    
    @ReactMethod
    public void encrypt(String data, Promise promise) {
        byte[] encrypted = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(CryptoConstants.KEY.getBytes(), "AES"),
                    new IvParameterSpec(CryptoConstants.IV.getBytes()));

            encrypted = cipher.doFinal((data + CryptoConstants.SUFFIX).getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
            promise.reject(ex);
        }

        try {
            Base64Encoder base64 = new Base64Encoder();

            promise.resolve(base64.encode(encrypted));

        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }
}
