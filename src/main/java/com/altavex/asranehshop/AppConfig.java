/*
 * Holds the app's static configuration: server URLs and credential strings that are AES-decrypted
 * once, when the class is first loaded. Static fields are initialized in declaration order. So
 * encryptedKey must come before passwordKey, and passwordKey must come before every value
 * decrypted with it. The URL fields are built once from getBaseUrl, so changing useLocalServer
 * later affects getBaseUrl and toLocalUrl but not the URL strings already built.
 */
package com.altavex.asranehshop;

import java.security.GeneralSecurityException;

public class AppConfig {

    public static boolean useLocalServer = false;
    public static boolean DEBUG = false;

    public static String updateUrl = "http://vendor.example/android/update.php?name=asranehfood";
    public static String secureUpdateUrl = "https://vendor.example/android/update.php?name=asranehfood";
    public static String secureInfoUrl = "https://vendor.example/android/info.php?name=asranehfood";
    public static String infoUrl = "http://vendor.example/android/info.php?name=asranehfood";

    private static String encryptedKey = "BUAeQ84P+L/PM1374URvdYIjpGlAkdsKdbcyKu4wL3ilkCsH8+aJFeKuHUUm2XvWOoetqafksxYQWdiYsGhhCOL";
    /**
     * Decrypted with encryptedKey and then used as the key for every other decrypted value, so
     * this line must stay above all of them.
     */
    private static String passwordKey = AppConfig.decrypt("1EOxpDr3pK2iuhWHWTBOHPH/C3PEb8Gozcgxin0qJDM9OhY5SCtOx9aQxRfwVu9V91uUDU/hZvqgVX99Y9OQ/JjCQ/k0ot0fjZeAtijCs3uFDCujGiw1zP49v5Fnz1HywYHHTJoyxDmN3OHk+4MdmRiubybIYlE/doS3NtcLv9V=", encryptedKey);
    private static String apiKey = AppConfig.decrypt("ZMfxtlyc4A1/RcsERo9I9hzOndhk8wLbaUn6Li6fD6qNoIvt/iLFcuxR0Ups0EuW5jkR6qRS4Pwdsigh96YUVMp97iv8lNUlaEZcypfN4S0buG6h+7CbutBrYs0Ys21w4bj0jEDh99AAelA6v+GE7d==", passwordKey);
    private static String apiPassword = AppConfig.decrypt("Ek/thMlORd7up6ahChf1jS7b+PRULCUM8TZD10uuxu2xy7nWIXiJ4KYVBCrlE90EKfkRRz+kIoJPkXarJgknQqGwA7Bv3uspDWmdarXqlDT9TPgL+HQl38tqhebZx/pGadji0LoSYTI29lLlG/m9Lp==", passwordKey);

    public static String signature = decrypt("Ng2nsO/mQ+54wA1q9V2BkL9/0CHR2cIsEzc82a1kVjqin13P1D83rIDSqOKp3k23g+RpamRH8UGtsjtCsMwi69MOFNYXoreb+a3I0phzCFH/Y1ommrRrAnHixjjpa1AAXWryCcgZSVf5rL8aRzgdBk==", passwordKey);
    public static String clientSecret = decrypt("WXslbq2M+sktT3yODgJbIi3kQtNUpz8ZPsILtejlL9MBfjST3nLz+qqeZRqEn3xQmfun7dh1rJbbRlXUYG5mf2V4jJVnPaoJm087mXPGj8EdRiitVPkh3fCjFaPsYrYGkTRrKoo4V7NbArv5c0w3Wx==", passwordKey);
    public static String salt = decrypt("KYjMY1iNWtFQgjANIzcxuT5zj9iKmCLdRvw4Us0eVhM9Zrw4pF/bVBkbfit5qyJg1QJnIgPhSJjf4p/uX5hUJ/oMBK9XUHySEF/L9QAi7QJgdLk03EqbGWPTYEAvYZPHIzbW9h84TnSrbB6PH2vwLr==", passwordKey);

    public static String getBaseUrl() {
        if (useLocalServer)
            return "http://10.0.2.2/asranehfood/";
        else
            return "http://shop.example/";
    }

    public static String mainPageUrl = getBaseUrl() + "wp-content/uploads/altavex/android/encode.php?data_type=main_page";
    public static String categoryUrl = getBaseUrl() + "wp-content/uploads/altavex/android/encode.php?data_type=category";
    /**
     * Unlike the other endpoints, this one forces https by swapping the base URL's scheme, and it
     * appends the decrypted apiKey and apiPassword as query parameters.
     */
    public static String postUrl = getBaseUrl().replace("http://", "https://") + "wp-content/uploads/altavex/android/encode.php?data_type=post" + "&key=" + apiKey + "&password=" + apiPassword;
    public static String decodeUrl = getBaseUrl() + "wp-content/uploads/altavex/android/decode.php";
    public static String commentsUrl = getBaseUrl() + "wp-content/uploads/altavex/android/comments.php";
    public static String couponsUrl = getBaseUrl() + "wp-content/uploads/altavex/android/coupons.php";

    /**
     * Passes the key first and the ciphertext second to AESCrypt.decrypt. A
     * GeneralSecurityException is printed and swallowed, and the empty initial result is returned
     * instead of propagating the error.
     */
    private static String decrypt(String data, String sKey) {
        String result = "";
        try {
            result = com.scottyab.aescrypt.AESCrypt.decrypt(sKey, data);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String toLocalUrl(String originalUrl) {
        if (AppConfig.useLocalServer)
            return originalUrl.replace("localhost", "10.0.2.2");
        return originalUrl;
    }

}
