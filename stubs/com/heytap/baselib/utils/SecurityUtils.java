// Stand-in for the baselib security utilities: ECDSA (P-256, SHA256withECDSA) verification with the JDK.
package com.heytap.baselib.utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SecurityUtils {
    public static class ECDSA {
        /** publicKeyHex: a hex X.509 SubjectPublicKeyInfo; sign: a DER signature. Any failure gives false. */
        public static boolean verify(byte[] data, byte[] sign, String publicKeyHex) {
            try {
                byte[] key = new byte[publicKeyHex.length() / 2];
                for (int i = 0; i < key.length; i++) {
                    key[i] = (byte) Integer.parseInt(publicKeyHex.substring(2 * i, 2 * i + 2), 16);
                }
                PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(publicKey);
                signature.update(data);
                return signature.verify(sign);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
