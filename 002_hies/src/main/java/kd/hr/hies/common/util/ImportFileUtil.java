package kd.hr.hies.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

/**
 * Copies uploaded or stored files to local temporary files and back to the file service.
 */
public class ImportFileUtil {

    private static final Log LOGGER = LogFactory.getLog(ImportFileUtil.class);

    /**
     * Copies a file of the temporary file cache (an uploaded file) to a local temporary file and
     * returns its path.
     */
    public static String downloadTempFile(String url) throws IOException {
        return toLocalFile(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), url);
    }

    /**
     * Copies a file of the attachment file service (a path or one of its URLs) to a local
     * temporary file and returns its path.
     */
    public static String downloadFile(String url) throws IOException {
        return toLocalFile(FileServiceFactory.getAttachmentFileService().getInputStream(url), url);
    }

    /**
     * Copies the file of an attachment panel's attachment URL to a local temporary file and returns
     * its path.
     */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        return toLocalFile(in != null ? in : FileServiceFactory.getAttachmentFileService().getInputStream(url), url);
    }

    private static String toLocalFile(InputStream in, String url) throws IOException {
        if (in == null) {
            throw new IOException("file not found: " + url);
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        String suffix = name.contains(".") ? name.substring(name.lastIndexOf('.')).replaceAll("[^.\\w]", "") : ".xlsx";
        File temp = File.createTempFile(UUID.randomUUID().toString(), suffix);
        try (InputStream src = in) {
            Files.copy(src, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return temp.getPath();
    }

    /**
     * Stores a local file in the attachment file service. Keys: "serverUrl" and "uploadId" (the
     * stored path), "clientUrl" (its download URL).
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        RequestContext rc = RequestContext.get();
        String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "hies",
                "import" + UUID.randomUUID().toString().replace("-", ""), fileName);
        String serverUrl;
        try (InputStream in = new FileInputStream(localPath)) {
            serverUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("serverUrl", serverUrl);
        result.put("uploadId", serverUrl);
        result.put("clientUrl", UrlService.getAttachmentFullUrl(serverUrl));
        return result;
    }

    /**
     * Deletes a local file; a blank path is ignored.
     */
    public static void deleteLocalTempFile(String path) throws IOException {
        if (StringUtils.isBlank(path)) {
            return;
        }
        boolean deleted = Files.deleteIfExists(Paths.get(path));
        LOGGER.info("deleteLocalTempFile " + path + " deleted=" + deleted);
    }
}
