// Part of the stand-in for the host platform (not the real host).
package kd.bos.permission.cache.util;

public final class PermCommonUtil {
    /** The administrative org view, which every entity of the stand-in uses for rights. */
    public static final String ORG_VIEW_ADMIN = "01";

    private PermCommonUtil() {
    }

    /** Plain stand-in for the host's rights set-up: every entity checks org rights in the administrative view "01". */
    public static String getPermOrgViewScheme(String entityNum) {
        return ORG_VIEW_ADMIN;
    }
}
