package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the platform: a file store that opens a file by its url.
 */
public interface FileService {

    InputStream getInputStream(String url) throws IOException;
}
