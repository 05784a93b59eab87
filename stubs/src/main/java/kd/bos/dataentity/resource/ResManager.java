// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.resource;

import java.util.Locale;

/** Returns the given text; when arguments are given, the text formatted with them. */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text == null || args == null || args.length == 0 ? text : String.format(Locale.ROOT, text, args);
    }
}
