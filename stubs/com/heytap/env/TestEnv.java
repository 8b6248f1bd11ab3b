// Stand-in for the test environment: the public half of the test signing key, from the setting cloudconfig.test.key.
package com.heytap.env;

public class TestEnv {
    /** Hex X.509 P-256 public key; empty (nothing verifies) when the setting is unset. */
    public static String cloudConfigSignatureKey() {
        return System.getProperty("cloudconfig.test.key", "");
    }
}
