package com.oplus.quickgame.sdk.hall.a;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HallRouterBuilderTest {
    @Test
    public void buildsEncodedLinkOrEmptyWithoutHost() {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("id", 7);
        query.put("name", "a b&c");
        query.put("none", null);
        Map<String, Object> more = new LinkedHashMap<>();
        more.put("tab", "2");
        // Params keep insertion order and a second setParams adds to the first. A space becomes
        // "+", "&" becomes "%26", and null becomes an empty value.
        assertEquals("qg://hall/list?id=7&name=a+b%26c&none=&tab=2", new HallRouterBuilder().setScheme("qg")
                .setHost("hall").setPath("/list").setParams(query).setParams(more).build());
        assertEquals("qg://hall/list", new HallRouterBuilder().setScheme("qg").setHost("hall").setPath("/list").build());
        // Without a host the result is "", even with scheme, path and params set.
        assertEquals("", new HallRouterBuilder().setScheme("qg").setPath("/list").setParams(query).build());
    }
}
