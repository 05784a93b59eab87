// Part of the stand-in for the host platform (not the real host).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Stores the item's stream under its path and returns the path. */
    String upload(FileItem item);

    /** The stored file of a path, or of any URL the stand-in handed out; null when there is none. */
    InputStream getInputStream(String path);

    boolean exists(String path);
}
