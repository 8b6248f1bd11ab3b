/*
 * Holds immutable settings for starting the HTTP layer: two timeouts, optional TLS objects (socket
 * factory, hostname verifier, trust manager) and an HttpExtConfig. The Builder's fields are public
 * and mostly set directly. build() guarantees httpExtConfig is non-null, so one call yields a full
 * tree of defaults.
 */
package com.ixtavio.cmn.func.config;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class InitParameter {

    public final int connectTimeout;

    public final int readTimeout;

    public final SSLSocketFactory sslSocketFactory;

    public final HostnameVerifier hostnameVerifier;

    public final X509TrustManager x509TrustManager;

    /**
     * http extension config
     */
    public final HttpExtConfig httpExtConfig;
    /**
     * When this runs, httpExtConfig is non-null, but the three TLS fields are null unless the
     * caller set them.
     */
    private InitParameter(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.sslSocketFactory = builder.sslSocketFactory;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.x509TrustManager = builder.x509TrustManager;
        this.httpExtConfig = builder.httpExtConfig;
    }

    public static class Builder {
        public SSLSocketFactory sslSocketFactory;

        public HostnameVerifier hostnameVerifier;

        /**
         * http extension config
         */
        public HttpExtConfig httpExtConfig;

        public X509TrustManager x509TrustManager;

        /**
         * 30*1000 gives 30000 for both timeouts unless the caller changes them.
         */
        public int connectTimeout = 30*1000;

        public int readTimeout = 30*1000;

        /**
         *
         * @param sslSocketFactory
         * @return
         */
        public Builder setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public InitParameter build() {
            // If no extension config is given, a default one is built. That default in turn fills
            // its cloud, HttpDns, IPv6 and trace configs but leaves httpStatConfig null.
            if(httpExtConfig == null) {
                httpExtConfig = new HttpExtConfig.Builder().build();
            }
            return new InitParameter(this);
        }
    }

    @Override
    public String toString() {
        return "InitParameter{"
                + ", connectTimeout=" + connectTimeout
                + ", readTimeout=" + readTimeout
                + ", sslSocketFactory=" + sslSocketFactory
                + ", hostnameVerifier=" + hostnameVerifier
                + ", x509TrustManager=" + x509TrustManager
                + ", httpExtConfig=" + httpExtConfig
                + '}';
    }
}
