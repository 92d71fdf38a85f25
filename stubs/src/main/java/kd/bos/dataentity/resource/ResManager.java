/* Stand-in for the host platform: resource text lookup; there are no translations, so the given text is returned. */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** Returns the text as given (the project passes no format arguments). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
