// Stand-in for the common utilities: array to list, and number parsing that gives null on bad text.
package base.common.util;

import java.util.Arrays;
import java.util.List;

public class CommonUtils {
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }

    public static Float parseFloat(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public static Double parseDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
