/* Stand-in for the host platform: string checks of the data-entity layer. */
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return kd.bos.util.StringUtils.isBlank(s);
    }
}
