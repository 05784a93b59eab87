// Part of the stand-in for the host platform (not the real host).
package kd.bos.util;

/** The attachment-service path of an exported file: /tenant/account/appId/formId/fileName. */
public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String getExportFileName(String tenantId, String accountId, String appId, String formId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + fileName;
    }
}
