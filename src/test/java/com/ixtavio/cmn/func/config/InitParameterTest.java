/*
 * Pins the whole configuration an empty InitParameter.Builder produces by comparing its full
 * toString text. It also checks how HttpExtConfig.Builder treats a CloudConfig it is given and the
 * IPv6Config it supplies itself.
 */
package com.ixtavio.cmn.func.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InitParameterTest {
    @Test
    public void emptyBuilderGivesThirtySecondTimeoutsAndDefaultSubConfigs() {
        // Any change to a default or to a toString layout breaks this single comparison. Both
        // timeouts are 30000, and the SSL factory, hostname verifier, trust manager and stat
        // config are null.
        assertEquals("InitParameter{, connectTimeout=30000, readTimeout=30000, sslSocketFactory=null,"
                + " hostnameVerifier=null, x509TrustManager=null, httpExtConfig=HttpExtConfig{"
                + "cloudConfig=CloudConfig{enableCloudConfig=true, productId=54883, areaCode=null},"
                + " httpDnsConfig=HttpDnsConfig{enableHttpDns=true, region='null', appVersion='null',"
                + " enableDnUnit=true, innerWhiteList=null, accountCallback=null},"
                + " appTraceConfig=AppTraceConfig{enableTrace=true, traceConfigId=183259052372135936},"
                + " iPv6Config=IPv6Config{}, httpStatConfig=null, closeNetLog=true}}",
                new InitParameter.Builder().build().toString());
    }

    @Test
    public void extBuilderKeepsGivenConfigsAndReusesItsDefaults() {
        CloudConfig cloud = new CloudConfig.Builder().build();
        HttpExtConfig.Builder builder = new HttpExtConfig.Builder();
        builder.cloudConfig = cloud;
        HttpExtConfig first = builder.build();
        // The given CloudConfig is kept by reference, not copied.
        assertSame(cloud, first.cloudConfig);
        // Two builds from one builder get the very same IPv6Config instance, so that default is
        // shared rather than made anew per build.
        assertSame(first.iPv6Config, builder.build().iPv6Config);
    }
}
