package kd.bos.fileservice;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the platform: the attachment store is this machine's files, an attachment's url
 * being its path.
 */
public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return url -> Files.newInputStream(Paths.get(url));
    }
}
