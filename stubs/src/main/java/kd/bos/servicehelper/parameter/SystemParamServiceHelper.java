// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper.parameter;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** System property kd.stub.showStackTrace (default false). */
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("kd.stub.showStackTrace");
    }
}
