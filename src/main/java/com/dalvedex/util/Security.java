package com.dalvedex.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed with the private key behind the app's public key.
 */
public class Security {

    /**
     * @param base64PublicKey Base64 text of the X.509 encoded RSA public key
     * @param signedData      the purchase's original json
     * @param signature       Base64 text of the SHA1withRSA signature of signedData
     * @return true if the signature matches; false for empty input
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws GeneralSecurityException {
        // An empty key, data or signature gives false before any crypto call. Text that is not
        // Base64, or not an RSA key, throws instead.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        // The decoded bytes must be an X.509 public key; anything else makes generatePublic throw
        // InvalidKeySpecException.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        // getBytes uses the default charset, so the data must match byte for byte what was signed.
        verifier.update(signedData.getBytes());
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
