// Part of the stand-in for the host platform (not the real host).
package kd.bos.url;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;

/** Builds download URLs and resolves every URL the stand-in hands out back to its file (openStream / readBytes). */
public final class UrlService {
    private static final String DOWNLOAD = "attachment/download?path=";

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String ctx = RequestContext.get().getClientFullContextPath();
        return ctx == null ? "" : ctx.endsWith("/") ? ctx : ctx + "/";
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + DOWNLOAD + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    /**
     * Opens what a URL names: a temp-file URL, a download URL (of a path or of another URL), an attachment-service
     * path, a local file path or a file: URL. Null when nothing is there.
     */
    public static InputStream openStream(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            if (url.contains("tempfile/download?")) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            }
            int i = url.indexOf(DOWNLOAD);
            if (i >= 0) {
                String p = url.substring(i + DOWNLOAD.length());
                int amp = p.indexOf('&');
                return openStream(URLDecoder.decode(amp < 0 ? p : p.substring(0, amp), StandardCharsets.UTF_8));
            }
            if (url.startsWith("file:")) {
                return new FileInputStream(new File(URI.create(url)));
            }
            if (FileServiceFactory.getAttachmentFileService().exists(url)) {
                File f = new File(new File(FileServiceFactory.getRootFolder(), "attachment"), url.startsWith("/") ? url.substring(1) : url);
                return new FileInputStream(f);
            }
            File local = new File(url);
            return local.isFile() ? new FileInputStream(local) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] readBytes(String url) {
        try (InputStream in = openStream(url)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
