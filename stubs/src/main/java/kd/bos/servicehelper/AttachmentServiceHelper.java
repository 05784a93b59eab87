// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.url.UrlService;

/** Attachments of a record's attachment panel, kept in memory; each is a map with at least "url" (and "name", "uid" ...). */
public final class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

    private AttachmentServiceHelper() {
    }

    private static String key(String formId, Object pk, String panelKey) {
        return formId + "|" + pk + "|" + panelKey;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = PANELS.get(key(formId, pkId, attachKey));
        List<Map<String, Object>> out = new ArrayList<>();
        if (list != null) {
            synchronized (list) {
                list.forEach(m -> out.add(new LinkedHashMap<>(m)));
            }
        }
        return out;
    }

    /** A download URL for the param's path (a temp-file URL, an attachment path or another download URL). */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return UrlService.getAttachmentFullUrl(param.getPath());
    }
}
