// Stand-in for the decoder of AppConfig's hidden strings. By the house rules no working decoder
// is written: every call fails, so AppConfig.decrypt keeps "" as its own catch says.
package com.scottyab.aescrypt;

import java.security.GeneralSecurityException;

public class AESCrypt {

    public static String decrypt(String password, String base64EncodedCipherText) throws GeneralSecurityException {
        throw new GeneralSecurityException("decoder not available");
    }
}
