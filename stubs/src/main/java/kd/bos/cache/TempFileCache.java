// Part of the stand-in for the host platform (not the real host).
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Temporary files under &lt;root folder&gt;/tempfile/&lt;id&gt;/&lt;name&gt; (root: see FileServiceFactory.getRootFolder). The
 * URLs handed out name the id (and a configKey, which callers look for in a temp-file URL); getInputStream resolves
 * them back to the file until the timeout (seconds) has passed.
 */
public class TempFileCache {
    static final TempFileCache INSTANCE = new TempFileCache();
    private static final Pattern ID = Pattern.compile("[?&]id=([0-9a-f]{32})");
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        File f = new File(new File(new File(FileServiceFactory.getRootFolder(), "tempfile"), id), new File(name).getName());
        try (InputStream src = in) {
            f.getParentFile().mkdirs();
            Files.copy(src, f.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expiry.put(id, System.currentTimeMillis() + timeout * 1000L);
        return "tempfile/download?configKey=tempfile&id=" + id;
    }

    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        String ctx = RequestContext.get().getClientFullContextPath();
        return (ctx == null ? "" : ctx.endsWith("/") ? ctx : ctx + "/") + saveAsUrl(name, in, timeout);
    }

    public String saveAsFullUrl(String name, byte[] data, int timeout) {
        return saveAsFullUrl(name, new java.io.ByteArrayInputStream(data), timeout);
    }

    /** The stored file of a URL from this cache, or null when the URL is unknown or its time is out. */
    public File getFile(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        if (m == null || !m.find()) {
            return null;
        }
        String id = m.group(1);
        File dir = new File(new File(FileServiceFactory.getRootFolder(), "tempfile"), id);
        Long until = expiry.get(id);
        if (until != null && until < System.currentTimeMillis()) {
            remove(url);
            return null;
        }
        File[] files = dir.listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    public InputStream getInputStream(String url) {
        File f = getFile(url);
        try {
            return f == null ? null : new FileInputStream(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        if (m != null && m.find()) {
            expiry.remove(m.group(1));
            File dir = new File(new File(FileServiceFactory.getRootFolder(), "tempfile"), m.group(1));
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            dir.delete();
        }
    }
}
