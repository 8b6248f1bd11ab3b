/*
 * Converts between link strings and the parameter map used by the hall routing code. parse splits
 * a URL into scheme, host, path and query entries stored in a HallParams map. build does the
 * reverse, URL-encoding each query value but not its key.
 */
package com.oplus.quickgame.sdk.hall.b;

import android.net.Uri;
import android.text.TextUtils;

import com.oplus.quickgame.sdk.hall.c.HallParams;
import com.oplus.quickgame.sdk.hall.c.QueryParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlCodec {

    public static String build(Map<String, Object> params) {
        HallParams hallParams = new HallParams(params);
        // Scheme, host and path are all required; if any is null or empty, the result is an empty
        // string rather than a partial URL.
        if (TextUtils.isEmpty(hallParams.getScheme())
                || TextUtils.isEmpty(hallParams.getHost())
                || TextUtils.isEmpty(hallParams.getPath())) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(hallParams.getScheme()).append("://");
        builder.append(hallParams.getHost()).append(hallParams.getPath());

        Map<String, Object> queryParams = hallParams.getParams();
        if (queryParams != null && queryParams.size() > 0) {
            builder.append("?");

            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                if (builder.charAt(builder.length() - 1) != '?') {
                    builder.append("&");
                }
                builder.append(entry.getKey()).append("=").append(encode(entry.getValue()));
            }
        }

        return builder.toString();
    }

    public static Map<String, Object> parse(String url) {
        Map<String, Object> params = new HashMap<>();

        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                // A URL lacking a scheme, host or path yields an empty map, which build then turns
                // into an empty string.
                if (uri == null
                        || TextUtils.isEmpty(uri.getScheme())
                        || TextUtils.isEmpty(uri.getHost())
                        || TextUtils.isEmpty(uri.getPath())) {
                    return params;
                }

                QueryParams queryParams = new HallParams(params)
                        .setScheme(uri.getScheme())
                        .setHost(uri.getHost())
                        .setPath(uri.getPath());

                Set<String> keys = uri.getQueryParameterNames();
                if (keys != null && !keys.isEmpty()) {
                    for (String key : keys) {
                        if (!TextUtils.isEmpty(key)) {
                            // A repeated key keeps only its first value, already decoded by Uri.
                            queryParams.put(key, uri.getQueryParameter(key));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are only logged, so the caller may get a map holding whatever was stored
            // before the failure.
            e.printStackTrace();
        }

        return params;
    }

    public static String encode(Object content) {
        try {
            if (content != null) {
                return URLEncoder.encode(content.toString(), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Null content becomes an empty value, as in key=.
        return "";
    }
}
