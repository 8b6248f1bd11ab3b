// Stand-in for the shared log-format helpers.
package common.util.log.format;

import android.util.Log;

/**
 * Joins values into strings and logs a message with a value at debug level.
 */
public class LogUtil {
    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static void log(String msg, Object value, String tag) {
        Log.d(tag, msg + value);
    }

    public static String append(StringBuilder sb, Object value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
