/*
 * Rewrites an incoming game hall URL into a hap link for the quick game app. The URL is parsed
 * into a map, and a RouteBuilder edits that same map in place with a new scheme, host and path and
 * renamed or added query keys. The map is then rebuilt into a string, so only edits made through
 * the builder reach the result. Paths outside the known set fall back to /Index.
 */
package com.oplus.quickgame.sdk.hall.b;

import com.oplus.quickgame.sdk.hall.exception.NotContainsKeyException;
import com.oplus.quickgame.sdk.hall.c.RouteBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteResolver {

    public static String resolve(String url) throws NotContainsKeyException {
        Map<String, Object> params = UrlCodec.parse(url);

        RouteBuilder builder = new RouteBuilder(params);
        builder.setScheme("hap").setHost("app/com.nearme.quickgame");

        // An absent path (parse returned an empty map) becomes "null", which lands on "/Index".
        switch (String.valueOf(builder.getPath())) {
            case "/category":
                builder.setPath("/Sort");
                break;

            case "/welfare":
                // The tab goes in the query, after any params the URL carried.
                builder.setPath("/Index");
                builder.put("currentTabIndex", "2");
                break;

            case "/mine":
                builder.setPath("/Index");
                builder.put("currentTabIndex", "3");
                break;

            case "/rank":
                builder.setPath("/Index");
                builder.put("currentTabIndex", "1");
                break;

            case "/cardlist":
                builder.setPath("/Dynamic");
                // mapParam maps the URL's id and name onto the keys this page reads, pageId and
                // title.
                builder.mapParam("id", "pageId")
                        .mapParam("name", "title")
                        .put("pageType", "cardlist");
                break;

            case "/gamelist":
                builder.setPath("/Dynamic");
                builder.mapParam("id", "contentKey")
                        .mapParam("name", "title")
                        .put("pageType", "gamelist");

                // 游戏列表页数据类型映射
                Object datasrc = builder.get("datasrc");
                if (datasrc != null) {
                    // An unrecognised datasrc, or none at all, leaves type unset.
                    switch (datasrc.toString()) {
                        case "rank":
                            builder.put("type", "5");
                            break;

                        case "algorithm":
                            builder.put("type", "7");
                            break;

                        case "tag":
                            builder.put("type", "6");
                            break;

                        case "topic":
                            builder.put("type", "1");
                            break;

                        default:
                            break;
                    }
                }
                break;

            case "/game":
                builder.setPath("/Index");

                // 目标应用包名转为 external 参数
                Object pkgName = builder.get("pkgName");
                // Removing pkgName first keeps it from appearing both as its own key and inside
                // external.
                builder.remove("pkgName");
                JSONObject extendParams = new JSONObject();
                try {
                    // For pkgName a.b.c this yields external={"targetPkg":"a.b.c"}; a null pkgName
                    // makes JSONObject drop the key, giving {}.
                    extendParams.put("targetPkg", pkgName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                builder.put("external", extendParams.toString());
                break;

            case "/web":
                builder.setPath("/Hybrid");
                // weburl is carried as url for the /Hybrid page.
                builder.mapParam("weburl", "url");
                break;

            default:
                builder.setPath("/Index");
                break;
        }

        return UrlCodec.build(params);
    }
}
