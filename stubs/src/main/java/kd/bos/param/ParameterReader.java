// Part of the stand-in for the host platform (not the real host).
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill parameters per form and the public system parameters, in memory. */
public final class ParameterReader {
    private static final Map<String, Object> PUBLIC = new ConcurrentHashMap<>();

    private ParameterReader() {
    }

    /** Plain: the stand-in keeps no bill parameters, so every form has none (null) and callers use their defaults. */
    public static DynamicObject getBillParameter(String formId) {
        return null;
    }

    /** The live map of public parameters (put values into it to set them). */
    public static Map<String, Object> loadPublicParameterFromCache() {
        return PUBLIC;
    }
}
