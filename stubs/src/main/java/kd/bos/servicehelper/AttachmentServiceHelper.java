// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.url.UrlService;

/** Attachments of a record's attachment panel; each is a map with at least "url" (and "name", "uid" ...). */
public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** Plain: the stand-in keeps no attachments of saved records, so every panel has none (an empty list). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return new ArrayList<>();
    }

    /** A download URL for the param's path (a temp-file URL, an attachment path or another download URL). */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return UrlService.getAttachmentFullUrl(param.getPath());
    }
}
