package com.rennero.common.fw.comm.util;

import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.BlowFishUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Text encryption with a key given at each call: Blowfish, as Base64 text.
 */
public class DynamicEncryptDecrypt {

    private static Logger logger = Logger.getLogger("DynamicEncryptDecrypt.class");

    /**
     * @return the Base64 text of plainText encrypted with key, null when it cannot be encrypted
     */
    public static String getEncrypted(String plainText, String key) {
        // Any failure is logged and turned into null, so callers must test for null rather than
        // catch an exception.
        try {
            return Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(plainText, key));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to encrypt", e);
            return null;
        }
    }

    /**
     * @return the text that getEncrypted encrypted with key, null when it cannot be decrypted
     */
    public static String getDecrypted(String encryptedText, String key) {
        // A failure yields null, not an exception; the input is the Base64 text that getEncrypted
        // returns.
        try {
            return BlowFishUtil.decryptString(encryptedText, key);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to decrypt", e);
            return null;
        }
    }
}
