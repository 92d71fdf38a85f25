/* Stand-in for the host platform: resource text lookup; there are no translations, so the given text is returned. */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** Returns the text as given, formatted with String.format when arguments are passed. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
