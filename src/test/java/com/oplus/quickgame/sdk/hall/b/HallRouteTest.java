/*
 * Tests the hall route helpers. UrlCodec splits a link into parts and builds it back unchanged.
 * RouteResolver maps a link's path to a page link under the HAP base. PackageChecker decides
 * support from whether the platform package is installed and its version code.
 */
package com.oplus.quickgame.sdk.hall.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import com.oplus.quickgame.sdk.hall.exception.NotContainsKeyException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HallRouteTest {
    private static final String HAP = "hap://app/com.nearme.quickgame";

    @Test
    public void parseThenBuildGivesTheUrlBack() {
        String url = "qg://hall/list?id=7&name=a+b%26c";
        assertEquals(url, UrlCodec.build(UrlCodec.parse(url)));
        // Text without a scheme parses to an empty result rather than failing.
        assertTrue(UrlCodec.parse("no scheme").isEmpty());
    }

    @Test
    public void resolveMapsEachPath() throws Exception {
        // gamelist keeps datasrc first, renames id to contentKey and name to title, and appends
        // pageType=gamelist and type=5.
        assertEquals(HAP + "/Dynamic?datasrc=rank&contentKey=7&title=a&pageType=gamelist&type=5",
                RouteResolver.resolve("qg://hall/gamelist?id=7&name=a&datasrc=rank"));
        // game wraps pkgName into a JSON object under targetPkg, URL-encoded as the external
        // parameter.
        assertEquals(HAP + "/Index?external=%7B%22targetPkg%22%3A%22x%22%7D",
                RouteResolver.resolve("qg://hall/game?pkgName=x"));
        // An unknown path falls back to Index with its query copied, welfare also adds
        // currentTabIndex=2, and an unparsable link gives bare Index.
        assertEquals(HAP + "/Index?a=1", RouteResolver.resolve("qg://hall/unknown?a=1"));
        assertEquals(HAP + "/Index?a=1&currentTabIndex=2", RouteResolver.resolve("qg://hall/welfare?a=1"));
        assertEquals(HAP + "/Index", RouteResolver.resolve("no scheme"));
        // cardlist without id throws NotContainsKeyException, whose message is the missing key.
        NotContainsKeyException e = assertThrows(NotContainsKeyException.class,
                () -> RouteResolver.resolve("qg://hall/cardlist?name=a"));
        assertEquals("id", e.getMessage());
    }

    @Test
    public void supportFollowsThePlatformVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // Without the platform package promode is unsupported. Installed with versionCode 2500,
        // the platform check is true, the instant-platform check stays false, and promode becomes
        // supported while recommend does not.
        assertFalse(PackageChecker.isSupported(context, UrlCodec.parse("qg://hall/promode")));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.nearme.play";
        info.versionCode = 2500;
        shadowOf(context.getPackageManager()).installPackage(info);
        assertTrue(PackageChecker.isPlatformInstalled(context));
        assertFalse(PackageChecker.isInstantPlatformInstalled(context));
        assertTrue(PackageChecker.isSupported(context, UrlCodec.parse("qg://hall/promode")));
        assertFalse(PackageChecker.isSupported(context, UrlCodec.parse("qg://hall/recommend")));
    }
}
