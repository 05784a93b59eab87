// Part of the stand-in for the host platform (not the real host).
package kd.bos.data;

import kd.bos.entity.param.BillParam;

/** Bill parameters per form. */
public final class ParameterHelper {
    private ParameterHelper() {
    }

    /** Plain: the stand-in keeps no bill parameters, so every form has none (null) and callers use their defaults. */
    public static BillParam getBillParam(String formId) {
        return null;
    }
}
