// Part of the stand-in for the host platform (not the real host).
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.url.UrlService;

/**
 * The attachment file service keeps files under &lt;root&gt;/attachment/&lt;path&gt;. The root folder of all files of the
 * stand-in (attachments and temp files) is the system property kd.stub.fileFolder, by default
 * &lt;java.io.tmpdir&gt;/kd-stub-files.
 */
public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new LocalFileService("attachment");

    private FileServiceFactory() {
    }

    public static File getRootFolder() {
        String dir = System.getProperty("kd.stub.fileFolder");
        File f = dir == null || dir.isEmpty() ? new File(System.getProperty("java.io.tmpdir"), "kd-stub-files") : new File(dir);
        f.mkdirs();
        return f;
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    static final class LocalFileService implements FileService {
        private final String area;

        LocalFileService(String area) {
            this.area = area;
        }

        /** The local file of a path of this service (null when the path leaves the service's folder). */
        public File toFile(String path) {
            File base = new File(getRootFolder(), area);
            File f = new File(base, path.startsWith("/") ? path.substring(1) : path);
            try {
                return f.getCanonicalPath().startsWith(base.getCanonicalPath()) ? f : null;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String upload(FileItem item) {
            String path = item.getPath() == null ? "/" + System.nanoTime() + "/" + item.getFileName() : item.getPath();
            File f = toFile(path);
            if (f == null) {
                throw new IllegalArgumentException("bad path " + path);
            }
            try (InputStream in = item.getInputStream()) {
                f.getParentFile().mkdirs();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public InputStream getInputStream(String path) {
            return UrlService.openStream(path);
        }

        @Override
        public boolean exists(String path) {
            File f = toFile(path);
            return f != null && f.isFile();
        }

    }
}
