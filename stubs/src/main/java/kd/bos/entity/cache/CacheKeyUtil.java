/* Stand-in for the host platform: parts of cache keys (account set id from system property kd.acct.id). */
package kd.bos.entity.cache;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return System.getProperty("kd.acct.id", "default");
    }
}
