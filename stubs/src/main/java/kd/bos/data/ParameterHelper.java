// Part of the stand-in for the host platform (not the real host).
package kd.bos.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.BillParam;

/** Bill parameters per form, in memory (null when a form has none). */
public final class ParameterHelper {
    private static final Map<String, BillParam> PARAMS = new ConcurrentHashMap<>();

    private ParameterHelper() {
    }

    public static BillParam getBillParam(String formId) {
        return formId == null ? null : PARAMS.get(formId);
    }
}
